-- The tables of schema POS_DB that the satellite's jobs touch.
create table users (
  login_nm varchar(64) not null primary key,
  password varchar(64) not null
);

create table employees (
  employee_no integer not null primary key,
  pincode varchar(16) not null,
  company_no integer not null,
  employee_nm varchar(64),
  employee_nick_nm varchar(64)
);

create table employee_page_rights (
  employee_no integer not null,
  page_nm varchar(64) not null,
  primary key (employee_no, page_nm)
);

create table employee_contract (
  employee_no integer not null,
  contract_no integer not null,
  weekly_hours integer,
  primary key (employee_no, contract_no)
);

create table pos_esafe (
  tenant_no integer not null,
  pos_cd varchar(16) not null,
  esafe_owner_cd varchar(32),
  esafe_site_cd varchar(32),
  esafe_station_cd varchar(32),
  primary key (tenant_no, pos_cd)
);

create table pay_transaction (
  transaction_id varchar(64) not null primary key,
  tenant_no integer,
  pos_cd varchar(16),
  terminal_cd varchar(32),
  transaction_type integer,
  transaction_state varchar(32),
  card_type integer,
  transaction_timeout integer,
  transaction_ts timestamp,
  sales_inv_id integer,
  d_sales_inv_id integer
);

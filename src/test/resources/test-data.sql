insert into users (login_nm, password) values ('anna', 'secret');
insert into employees (employee_no, pincode, company_no, employee_nm, employee_nick_nm) values (7, '1234', 3, 'Anna Schmidt', 'Anni');
insert into employees (employee_no, pincode, company_no, employee_nm, employee_nick_nm) values (8, '5678', 2, 'Bernd Bauer', ' ');
insert into employee_page_rights (employee_no, page_nm) values (7, 'revenue');

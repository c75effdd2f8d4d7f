// Stand-in for the POS rating module: marks the servlet that the rating engine belongs to.
package de.mibetix.pos.rating;

public interface IServletProvider {
}

// Stand-in for the POS rating module: gives the rating engine.
package de.mibetix.pos.rating;

public interface IRatingEngineProvider {

  PosRatingEngine getRatingEngine();

}

// Stand-in for the maker's transaction framework: marks the provider of CRS sessions.
package net.obj.transaction;

public interface ICrsProvider {
}

// Stand-in for the maker's transaction framework: marks the provider of the signing devices.
package net.obj.transaction;

public interface ITrustProvider {
}

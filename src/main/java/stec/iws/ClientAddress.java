/*
 * Holds one counter, count, with package-level access.
 */
package stec.iws;

class ClientAddress {
    protected int count;
}

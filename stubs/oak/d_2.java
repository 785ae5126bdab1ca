/*
 * Stand-in for the OAK library's "sectionable" item interface (oak.d_2 in the obfuscated build
 * that the code was written against), which is not served under these names: an item of a
 * section adapter names the section that it belongs to.
 */
package oak;

public interface d_2 {
    String getSection();
}

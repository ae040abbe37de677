/*
 * An ArrayList of Object with no members of its own.
 */
package games.my.mrgs;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
}

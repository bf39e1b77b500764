package base;

import java.util.ArrayList;

/** A list of the values the server sent in one field, such as the protocol versions it supports. */
public class ValueList extends ArrayList<String> {
}

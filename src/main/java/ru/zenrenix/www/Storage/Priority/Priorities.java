package ru.zenrenix.www.Storage.Priority;

import java.util.ArrayList;

/**
 * The priorities offered for sale.
 */
public class Priorities extends ArrayList<Priority> {
}

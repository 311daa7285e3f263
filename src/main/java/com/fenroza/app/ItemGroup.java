package com.fenroza.app;

import java.util.List;

/**
 * A group row of an {@link ExpandableAdapter}: the items it shows beneath it when expanded.
 */
public interface ItemGroup {
    List<?> getItems();
}

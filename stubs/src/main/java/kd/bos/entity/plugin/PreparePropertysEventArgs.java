/*
 * Stand-in for the host platform's PreparePropertysEventArgs: the fields a plugin asks to have
 * loaded. The stand-in loads whole rows, so the list is only kept.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

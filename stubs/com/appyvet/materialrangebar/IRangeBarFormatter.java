// Stand-in for MaterialRangeBar's IRangeBarFormatter (com.appyvet.materialrangebar).
package com.appyvet.materialrangebar;

public interface IRangeBarFormatter {
    /** The text a thumb shows for its tick value. */
    String format(String value);
}

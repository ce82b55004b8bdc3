/*
 * Returns true only for a non-null list with at least one element.
 */
package com.elrevia.ppa.utils;

import java.util.List;

public class ListUtils {
    
    /**
     * 判断集合是否非空
     */
    public static  boolean isNotEmpty(List list){
        return null != list && list.size() > 0;
    }
}

/*
 * Equality helpers that compare null-tolerantly, treating null the same as an empty string or an
 * empty list.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import java.util.List;

public class Comparison {

    public static boolean equals(Object obj1, Object obj2) {
        boolean result = false;
        if (obj1 == null) {
            if (obj2 == null)
                result = true;
        } else {
            if (obj2 != null) 
                result = obj1.equals(obj2);
        }
        return result;
    }

    /**
     * Null and "" count as equal. For example, equals(null, "") and equals("", null) are both
     * true, but equals("a", null) is false.
     */
    public static boolean equals (String s1, String s2) {
        boolean result = false;
        if (s1 == null || s1.length() == 0) {
            if (s2 == null || s2.length() == 0)
                result = true;
        }
        else {
            if (s2 != null)
                result = s1.equals(s2);
        }
        return result;
    }

    /**
     * Lists match when both are null or empty in any mix, or when they have the same size and
     * pairwise equal elements. For example, [null] and [null] match, but [] and [null] do not.
     */
    public static boolean equals(List<? extends Object> lst1, List<? extends Object> lst2) {

        boolean result = false;
        if (lst1 == null) {
            if (lst2 == null || (lst2 != null && lst2.size() == 0))
                result = true;
        } else {
            if (lst1.size() == 0 && lst2 == null) {
                result = true;
            }
            else if (lst2 != null && lst1.size() == lst2.size()) {
                result = true;
                for (int i=0; i < lst1.size(); i++) {
                    // Elements have static type Object, so this calls the Object overload. String
                    // elements here are therefore compared exactly, and "" does not match null.
                    if (!equals(lst1.get(i), lst2.get(i) ) ) { 
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
}

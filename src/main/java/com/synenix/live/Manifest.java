/*
 * Holds the custom permission names as string constants so other code can reference them by field.
 */
package com.synenix.live;

public final class Manifest {
   public static final class permission {
       public static final String C2D_MESSAGE = "com.bwgdfb.webwggw.permission.C2D_MESSAGE";
       public static final String MESSAGE="com.bwgdfb.webwggw.push.permission.MESSAGE";
       public static final String MIPUSH_RECEIVE = "com.bwgdfb.webwggw.permission.MIPUSH_RECEIVE";
   }
}

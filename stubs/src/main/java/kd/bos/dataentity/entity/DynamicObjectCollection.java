/*
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection, written from its
 * callers: a list of objects.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}

/*
 * Stand-in for the host platform's BasedataEntityType: the metadata of a base-data entity, marked
 * "basedata" in the entity schema.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}

// Stand-in for the Paper API.
package org.bukkit.attribute;
public class AttributeInstance {
    double base;
    public AttributeInstance(double b) { base = b; }
    /**
     * Returns the base value and ignores modifiers, unlike Bukkit.
     */
    public double getValue() { return base; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double b) { base = b; }
}

/*
 * Holds one list item in one of six shapes, chosen by constructor: power, map with three strings
 * and an int, price with four Boolean flags, icon with title and counter, group header, and edit
 * text. Only the power, map and price constructors set isPower, isMap or isPrice, one each; the
 * others leave all three false. The header and edit-text constructors delegate to the title
 * constructor and then set their own flag. Fields a shape does not use keep their defaults, and
 * Serializable lets an instance travel in an Intent or Bundle.
 */
package com.zalmevik.nextcharge;

import java.io.Serializable;

public class Model implements Serializable
{
    private int icon;
    private int power;
    
    private int map;
    private String standard, satellite, hybrid;

    /**
     * These stay null unless the price constructor or a setter fills them, so unboxing a getter's
     * result on another shape throws NullPointerException.
     */
    private Boolean price0;
    private Boolean price1;
    private Boolean price2;
    private Boolean price3;

    private String title;
    private Boolean counter;

    private boolean isGroupHeader = false;
    private boolean isEditText = false;
    private boolean isPower, isPrice, isMap;
    
    /**
     * Fixed, so serialized instances stay readable after compatible edits to the class.
     */
    private static final long serialVersionUID = -4384247253847413865L;

    /**
     * Power item: title and counter stay null, and the price flags stay null.
     */
    public Model(int icon, int power)
    {
        super();
        isPower = true;
        isPrice = false;
        isMap = false;
        this.icon = icon;
      
        this.power = power;
       
    }
    
    public Model(String standard, String satellite, String hybrid, int map)
    {
        super();
        isPower = false;
        isPrice = false;
        isMap = true;
      
        this.standard = standard;
        this.satellite = satellite;
        this.hybrid = hybrid;
        this.map = map;
        
    }

    public Model(int icon, Boolean price0, Boolean price1, Boolean price2, Boolean price3)
    {
        super();
        isPower = false;
        isPrice = true;
        isMap = false;
        this.icon = icon;
        
        this.price0 = price0;
        this.price1 = price1;
        this.price2 = price2;
        this.price3 = price3;
        
    }

    /**
     * Clears all three shape flags. counter may be null, as both constructors below pass it.
     */
    public Model (int icon, String title, Boolean counter) {

        super();
        isPower = false;
        isPrice = false;
        isMap = false;
        this.icon = icon;
        this.title = title;
        this.counter = counter;

    }

    /**
     * Group header: icon is -1 and counter is null, then isGroupHeader is set.
     */
    public Model(String title) {

        this(-1, title, null);

        this.isGroupHeader = true;

    }

    /**
     * Edit-text item: counter is null and isEditText is set, while isGroupHeader stays false.
     */
    public Model(int icon, String title) {

        this(icon, title, null);
        this.isEditText = true;
        this.title = title;
        this.icon = icon;

    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public Boolean getCounter() {
        return counter;
    }

    public void setCounter(Boolean counter) {
        this.counter = counter;
    }
    
    public int getPower() {
        return power;
    }

    public Boolean getPrice0() {
        return price0;
    }


    public Boolean getPrice1() {
        return price1;
    }


    public Boolean getPrice2() {
        return price2;
    }


    public Boolean getPrice3() {
        return price3;
    }
    
    public int getMap() {
        return map;
    }

    public void setMap(int map) {
        this.map = map;
    }

    /**
     * Takes a primitive and autoboxes it, so any shape can gain a price flag through these
     * setters.
     */
    public void setPrice0(boolean price0) {
        this.price0 = price0;
    }

    
    public void setPrice1(boolean price1) {
        this.price1 = price1;
    }

   
    public void setPrice2(boolean price2) {
        this.price2 = price2;
    }

    
    public void setPrice3(boolean price3) {
        this.price3 = price3;
    }
    
    public void setPower(int power) {
        this.power = power;
    }

    public boolean isGroupHeader() {
        return isGroupHeader;
    }
    
    /**
     * Reflects only the constructor's choice, since no setter changes isPower, isPrice or isMap.
     */
    public boolean isPower() {
        return isPower;
    }
    
    public boolean isPrice() {
        return isPrice;
    }
    
    public boolean isMap() {
        return isMap;
    }

    public void setGroupHeader(boolean isGroupHeader) {
        this.isGroupHeader = isGroupHeader;
    }

    public boolean isEditText() {
        return isEditText;
    }

    public void setEditText(boolean isEditText) {
        this.isEditText = isEditText;
    }
    
}

package com.ibm.mdm.batchframework.bulkprocessing.dao;

/**
 * One bound parameter for SQLQuery: its 1-based position in the statement, the value, and a
 * java.sql.Types code.
 */
public class SQLInput {
    
    public static final String copyright = "Licensed Materials -- Property of IBM\n(c) Copyright IBM Corp. 2010\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private int order; //position of the input parm in the sql.  Mandatory
    private Object value;  //value of the input parameter.  Mandatory
    /**
     * Type is used only when the value is null (passed to setNull) or equals Types.TIMESTAMP. The
     * default 0 is Types.NULL.
     */
    private int type; // SQL type of the parameter.  Optional, defaults to 0

    //constructor with only order and value
    public SQLInput(int order,Object value) {
        this.order = order;
        this.value=value;
    }
    //constructor with order, value and type
    public SQLInput(int order, Object value, int dataType) {
        this.order = order;
        this.value = value;
        this.type = dataType;
    }
    public int getOrder() {
        return order;
    }
    public Object getValue(){
        return value;    
    }
    public void setOrder(int newOrder){
        order=newOrder;   
    }
    public void setValue(Object newValue){
        value=newValue;    
    }
    
    public void setType(int newType){
        type = newType;
    }
    public int getType(){
        return type;    
    }    
}

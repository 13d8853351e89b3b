/*
 * Left and right balance, filled from a packet's "left" and "right".
 */
package cn.galvilio.icdevicemanager.model.data;

public class ICWeightCenterData {
    public int leftPercent;
    public int rightPercent;
}

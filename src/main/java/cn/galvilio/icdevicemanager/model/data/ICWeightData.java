/*
 * One weight reading, filled from a packet's "weight" and "bodyfat" values.
 */
package cn.galvilio.icdevicemanager.model.data;

public class ICWeightData {
    // kg
    public double weight;
    public double bodyFatPercent;
}

/*
 * Skip data for the delegate's skip callbacks; it declares no fields.
 */
package cn.galvilio.icdevicemanager.model.data;

public class ICSkipData {
}

/*
 * The user's profile sent to the scale; sex and peopleType are sent as their ordinals.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICUserInfo {
    public Integer age;
    public Integer height;
    public ICConstant.ICSexType sex;
    public ICConstant.ICPeopleType peopleType;
}

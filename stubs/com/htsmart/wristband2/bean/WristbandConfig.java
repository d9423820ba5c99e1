// Stand-in for the htsmart wristband SDK (a device SDK, not served): the settings the connected
// wristband holds; the manager keeps them and the setters of WristbandManager replace them.
package com.htsmart.wristband2.bean;

import com.htsmart.wristband2.bean.config.DrinkWaterConfig;
import com.htsmart.wristband2.bean.config.FunctionConfig;
import com.htsmart.wristband2.bean.config.NotDisturbConfig;
import com.htsmart.wristband2.bean.config.NotificationConfig;
import com.htsmart.wristband2.bean.config.SedentaryConfig;
import com.htsmart.wristband2.bean.config.TurnWristLightingConfig;

public class WristbandConfig {
    public WristbandVersion wristbandVersion = new WristbandVersion();
    public FunctionConfig functionConfig = new FunctionConfig();
    public NotificationConfig notificationConfig = new NotificationConfig();
    public NotDisturbConfig notDisturbConfig = new NotDisturbConfig();
    public TurnWristLightingConfig turnWristLightingConfig = new TurnWristLightingConfig();
    public SedentaryConfig sedentaryConfig = new SedentaryConfig();
    public DrinkWaterConfig drinkWaterConfig = new DrinkWaterConfig();

    public WristbandVersion getWristbandVersion() { return wristbandVersion; }
    public FunctionConfig getFunctionConfig() { return functionConfig; }
    public NotificationConfig getNotificationConfig() { return notificationConfig; }
    public NotDisturbConfig getNotDisturbConfig() { return notDisturbConfig; }
    public TurnWristLightingConfig getTurnWristLightingConfig() { return turnWristLightingConfig; }
    public SedentaryConfig getSedentaryConfig() { return sedentaryConfig; }
    public DrinkWaterConfig getDrinkWaterConfig() { return drinkWaterConfig; }
}

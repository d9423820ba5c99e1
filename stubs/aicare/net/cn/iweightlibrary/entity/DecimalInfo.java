// Stand-in for the aicare SDK's DecimalInfo (a device SDK); the app only logs it.
package aicare.net.cn.iweightlibrary.entity;

import java.io.Serializable;

public class DecimalInfo implements Serializable {
}

// Stand-in for the aicare SDK's AlgorithmInfo (a device SDK); the app only logs it.
package aicare.net.cn.iweightlibrary.entity;

import java.io.Serializable;

public class AlgorithmInfo implements Serializable {
}

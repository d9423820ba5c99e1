// Stand-in for the aicare SDK's WeightData (a device SDK): a real-time weight as the scale sends it.
package aicare.net.cn.iweightlibrary.entity;

import java.io.Serializable;

public class WeightData implements Serializable {
    private final double weight;

    public WeightData(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }
}

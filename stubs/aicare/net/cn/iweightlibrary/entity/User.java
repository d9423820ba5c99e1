// Stand-in for the aicare SDK's User (a device SDK): the profile sent to the scale.
package aicare.net.cn.iweightlibrary.entity;

import java.io.Serializable;

public class User implements Serializable {
    private final int id;
    private final int sex;
    private final int age;
    private final int height;
    private final int weight;
    private final int adc;

    public User(int id, int sex, int age, int height, int weight, int adc) {
        this.id = id;
        this.sex = sex;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.adc = adc;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }
}

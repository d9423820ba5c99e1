// Stand-in for the aicare SDK's MoreFatData (a device SDK): masses derived from one measurement.
package aicare.net.cn.iweightlibrary.entity;

public class MoreFatData {
    private double standardWeight;
    private double controlWeight;
    private double fat;
    private double removeFatWeight;
    private double muscleMass;
    private double protein;

    public MoreFatData(double standardWeight, double controlWeight, double fat, double removeFatWeight,
                       double muscleMass, double protein) {
        this.standardWeight = standardWeight;
        this.controlWeight = controlWeight;
        this.fat = fat;
        this.removeFatWeight = removeFatWeight;
        this.muscleMass = muscleMass;
        this.protein = protein;
    }

    public double getStandardWeight() { return standardWeight; }
    public double getControlWeight() { return controlWeight; }
    public double getFat() { return fat; }
    public double getRemoveFatWeight() { return removeFatWeight; }
    public double getMuscleMass() { return muscleMass; }
    public void setMuscleMass(double muscleMass) { this.muscleMass = muscleMass; }
    public double getProtein() { return protein; }
}

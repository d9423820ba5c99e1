// Stand-in for the aicare SDK's BodyFatData (a device SDK): one body-fat measurement as the scale
// sends it (weight in tenths of a kilogram, rates in percent).
package aicare.net.cn.iweightlibrary.entity;

import java.io.Serializable;

public class BodyFatData implements Serializable {
    private double weight;
    private double bmi;
    private double bfr;
    private double sfr;
    private double uvi;
    private double rom;
    private double bmr;
    private double bm;
    private double vwc;
    private double age;
    private double pp;

    public BodyFatData(double weight, double bmi, double bfr, double sfr, double uvi, double rom,
                       double bmr, double bm, double vwc, double age, double pp) {
        this.weight = weight;
        this.bmi = bmi;
        this.bfr = bfr;
        this.sfr = sfr;
        this.uvi = uvi;
        this.rom = rom;
        this.bmr = bmr;
        this.bm = bm;
        this.vwc = vwc;
        this.age = age;
        this.pp = pp;
    }

    public double getWeight() { return weight; }
    public double getBmi() { return bmi; }
    public double getBfr() { return bfr; }
    public double getSfr() { return sfr; }
    public double getUvi() { return uvi; }
    public double getRom() { return rom; }
    public double getBmr() { return bmr; }
    public void setBmr(double bmr) { this.bmr = bmr; }
    public double getBm() { return bm; }
    public double getVwc() { return vwc; }
    public double getAge() { return age; }
    public double getPp() { return pp; }

    @Override
    public String toString() {
        return "BodyFatData{weight=" + weight + ", bmi=" + bmi + ", bfr=" + bfr + ", sfr=" + sfr + ", uvi=" + uvi
                + ", rom=" + rom + ", bmr=" + bmr + ", bm=" + bm + ", vwc=" + vwc + ", age=" + age + ", pp=" + pp + "}";
    }
}

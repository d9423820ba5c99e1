// Stand-in for the zeroner watch SDK (not served): one health record of the watch (data type 0x6B).
package com.zeroner.blemidautumn.bluetooth.model;

public class HealthNewMinData {
    public int seq;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int min;
    public int second;
    public int data_type;
    public int sport_type;
    public int state_type;
    public int step;
    public float calorie;
    public float distance;
    public double fatigue;
    public String cmd;
    public String sleep;
    public int shutdown;
    public int automaticMin;
    public int min_bpm;
    public int max_bpm;
    public int avg_bpm;
    public int level;
    public int sdnn;
    public int lf;
    public int hf;
    public int lf_hf;
    public int bpm_hr;
    public int bpm;
    public int sbp;
    public int dbp;
    public int moodLevel;
    public int af;
    public int af_manual;
    public int breathrate;
    public int bioz_r;
    public int bioz_fat;
    public int bioz_bmi;
    public int bioz_type;
    public int spo2;
    public int temperBody;
    public int temperDef;
    public int temperEnv;
    public int temperArm;
}

package com.ixnelix.tourweaver.layer;

public class Viewpoint extends AbstractAnimation
{

    protected double yaw = 0.0D;
    protected double pitch = 0.0D;
    protected double roll = 0.0D;
    protected double targetYaw = 0.0D;
    protected double targetPitch = 0.0D;
    protected double targetRoll = 0.0D;
    protected HotspotRenderable fromState;
    protected HotspotRenderable toState;
    protected int stepCount = 6;
    protected int cycles = 0;
    protected int step = 0;
    protected String label;
    private static String defaultLabel;

    public Viewpoint()
    {
        label = defaultLabel;
    }

    public void setPose(double d, double d1, double d2)
    {
        yaw = d;
        pitch = d1;
        roll = d2;
    }

    public void setTarget(double d, double d1, double d2)
    {
        targetYaw = d;
        targetPitch = d1;
        targetRoll = d2;
    }

    static 
    {
        char ac[] = "".toCharArray();
        int i = ac.length;
        int j = -1;
        do
        {
            if(i <= ++j)
            {
                defaultLabel = (new String(ac)).intern();
                break;
            }
            ac[j] = (char)(ac[j] ^ "{7J\026+".charAt(j % 5));
        } while(true);
    }
}

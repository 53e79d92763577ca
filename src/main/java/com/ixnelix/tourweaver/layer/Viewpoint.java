/*
 * Animation holding a start pose and a target pose, each as yaw, pitch and field of view, set by
 * setPose and setTarget and read by subclasses such as TimedTransition. TimedTransition.reset
 * counts step up once per frame. Every instance starts with label set to defaultLabel.
 */
package com.ixnelix.tourweaver.layer;

public class Viewpoint extends AbstractAnimation
{

    protected double yaw = 0.0D;
    protected double pitch = 0.0D;
    protected double fov = 0.0D;
    protected double targetYaw = 0.0D;
    protected double targetPitch = 0.0D;
    protected double targetFov = 0.0D;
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

    public void setPose(double yaw, double pitch, double fov)
    {
        this.yaw = yaw;
        this.pitch = pitch;
        this.fov = fov;
    }

    public void setTarget(double yaw, double pitch, double fov)
    {
        targetYaw = yaw;
        targetPitch = pitch;
        targetFov = fov;
    }

    /**
     * defaultLabel comes from XOR-ing each character of a literal with a repeating five-character
     * key, then interning the result.
     */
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

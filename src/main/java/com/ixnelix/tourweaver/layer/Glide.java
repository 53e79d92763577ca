/*
 * Moves a scene node by a decaying velocity, one step per reset call. setVelocity stores the
 * velocity and a per-frame decrement equal to one stepDivisor-th of it. Each reset while active
 * lets applyFriction subtract that decrement, sets the node's z order from mode and translates the
 * node by what remains. A frame with no fresh velocity and no change in position since the
 * previous one zeroes the velocity and calls resume. start attaches the node to the renderable and
 * enables its transition.
 */
package com.ixnelix.tourweaver.layer;

import com.ixnelix.tourweaver.util.ImageUtil;

public class Glide extends AbstractAnimation
{

    public static final String tagPrimary;
    public static final String tagSecondary;
    public static final String tagTertiary;
    protected double dx;
    protected double dy;
    protected double dz;
    /**
     * Per-frame decrement for the matching velocity: velocity 10 with stepDivisor 20 gives 0.5, so
     * twenty friction calls bring it to zero.
     */
    protected double stepX;
    protected double stepY;
    protected double stepZ;
    protected int stepDivisor;
    /**
     * Z-order policy for reset: 0 and 1 are applied as they are, 2 picks the order from the
     * transition level, and other values leave it alone.
     */
    protected int mode;
    /**
     * Set by setVelocity and cleared at the end of each reset, so the stop test fires only on a
     * frame without a fresh velocity.
     */
    boolean moving;
    /**
     * Node position captured just before the latest translate, compared in the next reset to
     * detect that the node has stopped.
     */
    double lastX;
    double lastY;
    double lastZ;

    public Glide()
    {
        dx = 0.0D;
        dy = 0.0D;
        dz = 0.0D;
        stepX = 0.0D;
        stepY = 0.0D;
        stepZ = 0.0D;
        stepDivisor = 20;
        mode = 0;
        moving = false;
        lastX = 0.0D;
        lastY = 0.0D;
        lastZ = 0.0D;
    }

    @Override
    public void start()
    {
        if(SceneNode2.counter == 0 && node == null)
            return;
        Renderable target = renderable;
        // With counter zero, a missing renderable ends start; otherwise the node is added to it
        // before the update is fired.
        if(SceneNode2.counter == 0)
        {
            if(target == null)
                return;
            renderable.addNode(node);
            target = renderable;
        }
        // the renderable must be a hotspot layer
        HotspotRenderable scene = (HotspotRenderable)target;
        fireRenderableUpdate(renderable, 1);
        node.getTransition().setEnabled(true);
    }

    public boolean isActive()
    {
        return active;
    }

    public void moveBy(double yaw, double pitch, double fov)
    {
        if(SceneNode2.counter == 0 && node == null)
            return;
        node.translate(yaw, pitch, fov);
    }

    public double getYaw()
    {
        return node.getX();
    }

    public double getPitch()
    {
        return node.getY();
    }

    public double getFov()
    {
        return node.getZ();
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setVelocity(double yaw, double pitch, double fov)
    {
        dx = yaw;
        dy = pitch;
        dz = fov;
        moving = true;
        stepX = dx / stepDivisor;
        stepY = dy / stepDivisor;
        stepZ = dz / stepDivisor;
    }

    @Override
    public void reset()
    {
        if(SceneNode2.counter == 0 && active && node != null)
            applyFriction();
        // With counter nonzero only dy is checked, and a zero dy clears moving and returns before
        // any translate.
        if(SceneNode2.counter != 0)
        {
            if(dy == 0.0D)
            {
                moving = false;
                return;
            }
        } else
        {
            if(node == null || dx == 0.0D && dy == 0.0D && dz == 0.0D)
                return;
            switch(mode)
            {
            case 0:
            case 1:
                node.setZOrder(mode);
                break;

            case 2:
                if(node.getTransition().getLevel() >= 15D)
                    node.setZOrder(1);
                else
                    node.setZOrder(0);
                break;

            default:
                break;
            }
            // no movement since the last frame: stop gliding
            if(!moving && lastX == node.getX() && lastY == node.getY() && lastZ == node.getZ())
            {
                dx = 0.0D;
                dy = 0.0D;
                dz = 0.0D;
                resume();
            }
        }
        lastX = node.getX();
        lastY = node.getY();
        lastZ = node.getZ();
        node.translate(dx, dy, dz);
        moving = false;
    }

    public double getLastX()
    {
        return lastX;
    }

    public double getLastY()
    {
        return lastY;
    }

    public double getLastZ()
    {
        return lastZ;
    }

    private void applyFriction()
    {
        // Components not near zero lose their step; all three are zeroed and the z order set to 1
        // only once every one tests near zero.
        if(SceneNode2.counter != 0)
        {
            if(dx == 0.0D)
                return;
        } else
        {
            if(dx == 0.0D && dy == 0.0D && dz == 0.0D)
                return;
            if(!ImageUtil.isNearZero(dx))
                dx -= stepX;
            if(!ImageUtil.isNearZero(dy))
                dy -= stepY;
            if(!ImageUtil.isNearZero(dz))
                dz -= stepZ;
            if(!ImageUtil.isNearZero(dx) || !ImageUtil.isNearZero(dy) || !ImageUtil.isNearZero(dz))
                return;
        }
        dx = 0.0D;
        dy = 0.0D;
        dz = 0.0D;
        node.setZOrder(1);
    }

    /**
     * Each tag comes from XOR-ing every character of a literal with a repeating five-character
     * key, then interning the result.
     */
    static 
    {
        char ac[] = "".toCharArray();
        for(int j = 0; j < ac.length; j++)
            ac[j] = (char)(ac[j] ^ "!\t\035eA".charAt(j % 5));
        tagPrimary = (new String(ac)).intern();
        char ac1[] = "".toCharArray();
        for(int k = 0; k < ac1.length; k++)
            ac1[k] = (char)(ac1[k] ^ "!\t\035eA".charAt(k % 5));
        tagTertiary = (new String(ac1)).intern();
        char ac2[] = "".toCharArray();
        for(int l = 0; l < ac2.length; l++)
            ac2[l] = (char)(ac2[l] ^ "!\t\035eA".charAt(l % 5));
        tagSecondary = (new String(ac2)).intern();
    }
}

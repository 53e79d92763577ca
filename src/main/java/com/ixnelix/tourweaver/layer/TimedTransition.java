package com.ixnelix.tourweaver.layer;

public class TimedTransition extends Viewpoint
{

    protected int offset;
    protected int limit;

    @Override
    public long getDuration()
    {
        return duration;
    }

    public TimedTransition()
    {
        offset = 0;
        limit = 100;
    }

    @Override
    public void start()
    {
        if(SceneNode2.counter == 0 && node == null)
            return;
        if(SceneNode2.counter == 0 && renderable == null)
            return;
        ((ImageLayer)renderable).setStart(yaw, pitch, roll);
        ((ImageLayer)renderable).setEnd(targetYaw, targetPitch, targetRoll);
        renderable.addNode(node);
        fireRenderableUpdate(renderable, 3);
        node.getTransition().setEnabled(false);
    }

    public void setLimit(int l)
    {
        limit = l;
    }

    @Override
    public void setProgress(double d)
    {
        duration = (int)(d * (double)startTime);
        if(SceneNode2.counter == 0)
        {
            if(active)
            {
                limit = 1;
                offset = (int)(d * 100D);
                if(SceneNode2.counter != 0)
                {
                    limit = 100;
                    offset = 0;
                }
            } else
            {
                limit = 100;
                offset = 0;
            }
        } else
        {
            offset = 0;
        }
        stop();
    }

    @Override
    public void reset()
    {
        int progress;
        if(SceneNode2.counter == 0)
        {
            if(active)
            {
                return;
            }
            if(step == 0)
            {
                delay = System.currentTimeMillis();
                step++;
                progress = (int)((100D * (double)duration) / (double)startTime);
            } else
            {
                long l = System.currentTimeMillis();
                duration = l - delay;
                if(step == 1)
                {
                    // a slow first frame restarts the timing at 30 ms
                    if(duration >= 100L)
                    {
                        duration = 30L;
                        delay = l - 30L;
                    }
                }
                step++;
                progress = (int)((100D * (double)duration) / (double)startTime);
            }
        } else
        {
            if(!active)
            {
                delay = System.currentTimeMillis();
            }
            duration = System.currentTimeMillis() - delay;
            progress = step;
        }
        if(SceneNode2.counter == 0)
        {
            if(progress > 100)
            {
                progress = 100;
            }
            if(progress != 100)
            {
                node.setPriority(progress);
            }
            if(progress - offset < limit)
            {
                return;
            }
            if(limit >= 100)
            {
                play();
                return;
            }
        } else
        if(progress >= 100)
        {
            return;
        }
        resume();
    }

    @Override
    public void play()
    {
        super.play();
        step = 0;
        duration = 0L;
    }

    public void onComplete()
    {
    }

    @Override
    public boolean canFollow(Animation animation)
    {
        return animation == getParent();
    }
}

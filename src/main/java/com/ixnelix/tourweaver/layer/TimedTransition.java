/*
 * Drives a transition between the start and target poses by wall-clock time. start hands both
 * poses to the image layer, adds the node and disables its transition. Each reset then turns
 * elapsed milliseconds into progress out of 100 and passes it to the node as its priority. Once
 * progress minus offset reaches limit, reset plays if limit is 100 or more and resumes otherwise.
 * setProgress jumps to a fraction and sets limit and offset again.
 */
package com.ixnelix.tourweaver.layer;

public class TimedTransition extends Viewpoint
{

    /**
     * Progress must reach offset plus limit before reset acts; the defaults of 0 and 100 wait for
     * the end.
     */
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
        ((ImageLayer)renderable).setStart(yaw, pitch, fov);
        ((ImageLayer)renderable).setEnd(targetYaw, targetPitch, targetFov);
        renderable.addNode(node);
        fireRenderableUpdate(renderable, 3);
        node.getTransition().setEnabled(false);
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    @Override
    public void setProgress(double progress)
    {
        // For example, while active, setProgress(0.4) sets offset 40 and limit 1, so the first
        // reset whose progress reaches 41 calls resume.
        duration = (int)(progress * startTime);
        if(SceneNode2.counter == 0)
        {
            if(active)
            {
                limit = 1;
                offset = (int)(progress * 100D);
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
            // The first frame only records the start time, so its progress comes from whatever
            // duration is already set.
            if(step == 0)
            {
                delay = System.currentTimeMillis();
                step++;
                progress = (int)((100D * duration) / startTime);
            } else
            {
                long now = System.currentTimeMillis();
                duration = now - delay;
                if(step == 1)
                {
                    // a slow first frame restarts the timing at 30 ms
                    if(duration >= 100L)
                    {
                        duration = 30L;
                        delay = now - 30L;
                    }
                }
                step++;
                // With startTime 1000, 250 ms elapsed gives progress 25.
                progress = (int)((100D * duration) / startTime);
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
            // Progress of 100 is never passed on as priority.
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
        // Clearing step and duration makes the next reset restart the timing from its own call.
        step = 0;
        duration = 0L;
    }

    public void onComplete()
    {
    }

    @Override
    public boolean canFollow(Animation other)
    {
        return other == getParent();
    }
}

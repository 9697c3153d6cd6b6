package yo.lib.gl.effects.flag;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

/**
 * Moves a flag up from the host's bottom Y to its top Y at a speed scaled by the host's vector
 * scale.
 */
public class FlagRiseController
{

    private static float RISE_SPEED_VECTOR_PIXELS_PER_SECOND = 50F;
    private boolean myIsStarted;
    private EventListener<Event> onTick;
    private float myRiseY;
    private final FlagPart myHost;

    public FlagRiseController(FlagPart flagpart)
    {
        onTick = new EventListener<Event>()
        {
            @Override
            public void onEvent(Event event)
            {
                float f = myHost.getContext().stage.ticker.elapsed;
                DisplayObject flag = myHost.getFlag();
                // Elapsed time is in milliseconds: 16 ms at scale 1 moves the flag up 0.8 px,
                // since 0.016 * 50 = 0.8.
                myRiseY = myRiseY - (((f / 1000F) * RISE_SPEED_VECTOR_PIXELS_PER_SECOND) * myHost.getVectorScale());
                boolean flag1 = false;
                // Y decreases upward and is relative to the container's bottom, as addFlag places
                // the flag, so the top is reached when myRiseY drops below topY - bottomY, and it is
                // clamped there.
                if(myRiseY < myHost.getTopY() - myHost.getBottomY())
                {
                    myRiseY = myHost.getTopY() - myHost.getBottomY();
                    flag1 = true;
                }
                flag.setY(myRiseY);
                if(flag1)
                    finish();
            }
        };
        myRiseY = 0.0F;
        myHost = flagpart;
    }

    /**
     * Clears the started flag and removes the tick listener added in start.
     */
    private void finish()
    {
        myIsStarted = false;
        myHost.getContext().stage.ticker.onTick.remove(onTick);
    }

    public void dispose()
    {
        if(myIsStarted)
            finish();
    }

    public void start()
    {
        myIsStarted = true;
        // The position is reset after the listener is added, so the first tick starts from the
        // bottom (0, relative to the container's bottom).
        myHost.getContext().stage.ticker.onTick.add(onTick);
        myRiseY = 0.0F;
        myHost.getFlag().setY(0.0F);
    }
}

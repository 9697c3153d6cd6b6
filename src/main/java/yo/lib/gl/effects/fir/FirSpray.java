/*
 * Wraps one display object of a fir tree and drives its optional named children: body, snow and
 * garland. The constructor finds those children and builds a Garland from the host's ticker,
 * new-year monitor and play state. Later calls forward play state, rotation, snow visibility and
 * colour transforms to whichever parts exist. dispose releases the garland.
 */
package yo.lib.gl.effects.fir;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;

import garland.Garland;

public class FirSpray
{

    public float phase;
    public float speed;
    public float amplitude;
    private Fir myHost;
    private DisplayObject myDob;
    private DisplayObject myBody;
    private DisplayObject mySnow;
    private Garland myGarland;

    /**
     * The flag sets the initial snow visibility. A display object that is not a container gets no
     * snow or garland, and it serves as its own body.
     */
    public FirSpray(Fir fir, DisplayObject displayobject, boolean flag)
    {
        phase = 0.0F;
        speed = 1.0F;
        amplitude = 1.0F;
        myHost = fir;
        myDob = displayobject;
        if(displayobject instanceof DisplayObjectContainer)
        {
            DisplayObjectContainer displayobjectcontainer = (DisplayObjectContainer)displayobject;
            myBody = displayobjectcontainer.getChildByNameOrNull("body");
            mySnow = displayobjectcontainer.getChildByNameOrNull("snow");
            if(mySnow != null)
                mySnow.setVisible(flag);
            // The garland child must be a container, because it is cast before the null check.
            DisplayObjectContainer displayobjectcontainer1 = (DisplayObjectContainer)displayobjectcontainer.getChildByNameOrNull("garland");
            if(displayobjectcontainer1 != null)
            {
                myGarland = new Garland(displayobjectcontainer1, fir.getTicker());
                myGarland.setNewYearMonitor(fir.getNewYearMonitor());
                myGarland.setPlay(fir.isPlay());
            }
        }
        // The body falls back to the whole display object, so updateLight always has a target for
        // its first transform.
        if(myBody == null)
            myBody = displayobject;
    }

    /**
     * Only the garland is released, and it is nulled afterwards, so a second dispose does nothing.
     */
    public void dispose()
    {
        if(myGarland != null)
        {
            myGarland.dispose();
            myGarland = null;
        }
    }

    public void setPlay(boolean flag)
    {
        Garland garland = myGarland;
        if(garland != null)
            garland.setPlay(flag);
    }

    public void setRotation(float f)
    {
        // Degrees are converted to radians, e.g. 90 becomes about 1.5708; the rotation applies to
        // the whole object, not just the body.
        myDob.setRotation((float)((3.1415926535897931D * (double)f) / 180D));
    }

    public void setSnowVisible(boolean flag)
    {
        DisplayObject displayobject = mySnow;
        if(displayobject == null)
            return;
        else
        {
            displayobject.setVisible(flag);
            return;
        }
    }

    public void updateLight(float[] af, float[] af1, float[] af2, boolean flag)
    {
        // The first array colours the body, the second the snow, and the third, with the flag,
        // goes to the garland if one exists.
        DisplayUtil.applyColorTransform(myBody, af);
        DisplayUtil.applyColorTransform(mySnow, af1);
        Garland garland = myGarland;
        if(garland != null)
            garland.setColorTransform(af2, flag);
    }
}

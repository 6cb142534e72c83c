/*
 * Keeps a fixed pool of 128 reusable particles, moves them in fixed steps and draws them relative
 * to a view offset. A particle's kind selects its motion in update, and kind 0 marks a free slot:
 * update frees particles that outlive their duration, and spawn fills the first free slot. Start
 * times and the 50 ms step both come from SoundPlayer.getTimerElapsed(1), so particles only age
 * while that timer advances.
 */
import javax.microedition.lcdui.Graphics;

final class EffectPool
{
    /**
     * All 128 entries are created up front and reused, so a slot is never null and every loop
     * tests kind instead of the reference.
     */
    protected Particle particles[];
    /**
     * Time of the last applied step; update compares against it so particles advance at most once
     * per 50 ms.
     */
    protected long lastUpdateTime;

    public EffectPool()
    {
        particles = new Particle[128];
        for(int i = 0; i < 128; i++)
            particles[i] = new Particle();

        lastUpdateTime = SoundPlayer.getTimerElapsed(1);
    }

    public final void update()
    {
        long currentTime;
        // Steps are fixed per call and not scaled by elapsed time, so a call that comes 200 ms
        // late still moves each particle by one step only.
        if((currentTime = SoundPlayer.getTimerElapsed(1)) - lastUpdateTime < 50L)
            return;
        lastUpdateTime = currentTime;
        for(int i = 0; i < 128; i++)
        {
            if(particles[i].kind == 0)
                continue;
            // Expiry is checked before moving, so a particle whose startTime + duration has passed
            // is freed without a final step.
            if(particles[i].startTime + particles[i].duration < currentTime)
            {
                particles[i].kind = 0;
                continue;
            }
            // Cycles frame through frameStart to frameStart + frameRange - 1; with frameRange 0
            // the frame stays at frameStart.
            particles[i].frame++;
            if(particles[i].frame >= particles[i].frameStart + particles[i].frameRange)
                particles[i].frame = particles[i].frameStart;
            switch(particles[i].kind)
            {
            case 1:
                particles[i].x += particles[i].dx;
                particles[i].y += particles[i].dy;
                break;

            case 2:
            case 4:
            {
                // percent is the share of life used, from 0 to 100 because expired particles were
                // skipped above; e.g. 500 ms into a 2000 ms life gives 25.
                int percent = (int)((currentTime - particles[i].startTime) * 100L / particles[i].duration);
                // horizontal speed fades out while vertical speed builds up, never below one pixel
                int stepX = particles[i].dx * (100 - percent) / 100;
                // e.g. dx 4 at percent 90 gives 4 * 10 / 100 = 0, which becomes 1; a dx of 0
                // becomes -1 here.
                if(Math.abs(stepX) == 0)
                    stepX = particles[i].dx > 0 ? 1 : -1;
                int stepY = particles[i].dy * percent / 100;
                if(Math.abs(stepY) == 0)
                    stepY = particles[i].dy > 0 ? 1 : -1;
                particles[i].x += stepX;
                particles[i].y += stepY;
                break;
            }

            case 3:
                particles[i].x += particles[i].dx;
                particles[i].y += particles[i].dy;
                // dy grows by one each step, so the path bends steadily towards +y.
                particles[i].dy++;
                break;

            case 5:
            {
                int percent = (int)((currentTime - particles[i].startTime) * 100L / particles[i].duration);
                // percent 0 to 24 gives frame 0, 25 to 49 frame 1, and 50 or more frame 2.
                particles[i].frame = percent / 25;
                if(particles[i].frame > 2)
                    particles[i].frame = 2;
                // rise during the first third, fall back during the second, then rest
                if(percent < 33)
                {
                    // e.g. dy 33: percent 16 sets y to originY - 16, and percent 50 gives originY
                    // - 33 + 17, which is originY - 16 again.
                    particles[i].y = particles[i].originY - particles[i].dy * percent / 33;
                } else
                if(percent < 66)
                {
                    particles[i].y = particles[i].originY - particles[i].dy + particles[i].dy * (percent - 33) / 33;
                } else
                {
                    particles[i].y = particles[i].originY;
                }
                // x moves linearly from originX to originX + dx over the whole life.
                particles[i].x = particles[i].originX + particles[i].dx * percent / 100;
                break;
            }

            default:
                break;
            }
        }
    }

    public final void render(Graphics g, int viewOffsetX, int viewOffsetY)
    {
        // The colour is saved and restored so the caller's drawing colour is unchanged.
        int oldColour = g.getColor();
        for(int effectId = 0; effectId < 128; effectId++)
        {
            if(particles[effectId].kind == 0)
                continue;
            if(particles[effectId].text == null)
            {
                g.setColor(particles[effectId].color);
                // A line with equal endpoints draws one pixel in the particle's colour; color is
                // not used for text particles.
                g.drawLine(particles[effectId].x + viewOffsetX, particles[effectId].y + viewOffsetY, particles[effectId].x + viewOffsetX, particles[effectId].y + viewOffsetY);
            } else
            {
                SoundPlayer.getFont(1).drawString(g, particles[effectId].text, particles[effectId].x + viewOffsetX, particles[effectId].y + viewOffsetY, 3);
            }
        }

        g.setColor(oldColour);
    }

    public final void spawn(int posX, int posY, String text)
    {
        int spawnCount = 1;
        int effectId = -1;
        for(int i = 0; i < 128; i++)
        {
            if(particles[i].kind == 0)
            {
                effectId = i;
                break;
            }
        }

        // With no free slot, slot 0 is overwritten even while it is active.
        if(effectId == -1)
            effectId = 0;
        for(int i = 0; i < spawnCount; i++)
        {
            particles[effectId].kind = 1;
            particles[effectId].frame = 0;
            particles[effectId].frameStart = 0;
            particles[effectId].frameRange = 0;
            particles[effectId].x = posX;
            particles[effectId].y = posY;
            particles[effectId].dx = 0;
            // Spawned text rises one pixel per step for 2000 ms, and with dx 0 it never drifts
            // sideways.
            particles[effectId].dy = -1;
            particles[effectId].color = 0x000000;
            particles[effectId].duration = 2000L;
            particles[effectId].startTime = SoundPlayer.getTimerElapsed(1);
            particles[effectId].text = text;
            // Looks for the next free slot after the one just filled and returns when none is
            // left; with spawnCount 1 the outer loop runs once.
            for(int next = effectId + 1; next < 128; next++)
            {
                effectId = -1;
                if(particles[next].kind == 0)
                {
                    effectId = next;
                    break;
                }
            }

            if(effectId == -1)
                return;
        }

    }
}

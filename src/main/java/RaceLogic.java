/*
 * Runs one race as shared static state, with index 0 of each per-rider array as the player and 1
 * to 7 as opponents. setupRace reads menu settings, loads the track data and places everyone. tick
 * is then called repeatedly and drives a state machine: 4 starts the countdown, 0 counts down, 1
 * races, 2 is a crash and 3 is finished. Key handlers only set input flags and the pause counter,
 * which tick reads. Championship round, credits and points are kept inside Menu item values, and
 * lap records are stored in piece 65.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RaceLogic
{

    /**
     * Elapsed time of the current frame in 10 ms units, set by tick; every speed, position and
     * timer step is scaled by it.
     */
    private static int frameTicks;
    /**
     * Per-rider arrays indexed 0 for the player and 1 to 7 for opponents; pos is distance along
     * the lap, offset is lateral position and order is filled by sortRanking with the leader
     * first.
     */
    public static int speed[] = new int[8];
    public static int pos[] = new int[8];
    public static int offset[] = new int[8];
    public static int order[] = new int[8];
    /**
     * Scratch copy of positions used only while sortRanking runs.
     */
    private static int rankpos[] = new int[8];
    public static boolean autoAccelerate = true;
    /**
     * Ticks spent in the crash state; recovery needs 300 of them, about three seconds.
     */
    public static int stoppedTime;
    /**
     * Milliseconds since the countdown ended; tick stops adding to it once raceState is 3.
     */
    public static long raceTime = 0L;
    public static long lastFrameTime = 0L;
    /**
     * Countdown length in ticks, set to 300 by state 4.
     */
    public static int countdown;
    public static long lastLapTime;
    public static long bestLapTime;
    public static int lapsDone;
    public static byte totalLaps;
    public static byte trackIndex;
    private static boolean steerLeft;
    private static boolean steerRight;
    private static boolean braking;
    private static boolean accelerating;
    private static boolean arcadeMode;
    public static int gameMode;
    public static int raceType;
    public static byte difficulty;
    public static int currentRank;
    public static boolean promoted;
    public static int promotionRank;
    /**
     * Index 0 weakens the steering rate, 1 strengthens braking, 2 raises the speed target and 3
     * adds to each acceleration step.
     */
    public static int upgradeEffects[] = {
        0, 0, 0, 0
    };
    /**
     * Grid tables indexed by grid slot, which is rank minus one; positions are shifted left by 4
     * and offsets are rescaled when riders are placed.
     */
    public static final int startPositions[] = {
        50, 43, 30, 28, 26, 10, 8, 6
    };
    public static final int startOffsets[] = {
        20, 200, -150, 50, -200, 180, -50, 150
    };
    /**
     * Per-track tables indexed by trackIndex, 15 entries each.
     */
    public static final int maxSpeeds[] = {
        450, 450, 450, 450, 450, 450, 450, 450, 450, 400, 450, 
        380, 320, 380, 350
    };
    public static final int speedBonuses[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 
        2, 3, 2, 3
    };
    /**
     * Lap length in pos units; wrapLap subtracts it from every rider when the player crosses it.
     */
    public static final int lapLengths[] = {
        403900, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500, 372200, 287000, 355500, 
        352000, 324000, 276500
    };
    public static final int steerRates[] = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 
        6, 2, 4
    };
    /**
     * Road-object layouts read by loadSlotLayouts, each a flat list of (type, position, offset)
     * triples.
     */
    private static int slotLayouts[][];
    /**
     * Read by updateRoadEvent: the entry after activeEventSlot starts a wave when it is 200 or
     * more.
     */
    private static int surfaceSegments[];
    /**
     * Element 0 selects which slotLayouts row initRoadObjects uses.
     */
    private static int surfaceData[];
    /**
     * Curve triples of start distance, curvature divisor and length; isInCurve and curveOffset
     * read the triple at activeSegment.
     */
    public static int trackSegments[];
    private static int activeSegment = 0;
    public static int raceState = 4;
    public static int steerAngle;
    private static boolean finished;
    public static boolean raining;
    public static int slottype[] = new int[22];
    public static int slotx[] = new int[22];
    public static int slotOffset[] = new int[22];
    /**
     * Slot holding the type-2 object, which checkLapLine treats as the lap line.
     */
    private static int lapLineSlot = 0;
    private static int activeEventSlot = 0;
    /**
     * Nonzero while a wave is active; the race logic ends it eventFrame * 2 units after
     * eventStartPos, while waveOffset draws it over twice that distance.
     */
    private static int eventFrame = 0;
    private static int eventStartPos = 0;
    private static int prevPlayerPos = 0;
    /**
     * 0 means running and a positive value means paused; key 22 moves between 0 and 1, and key 21
     * moves 1 to 2 and leaves from 2.
     */
    private static int pauseState;
    public static GameCanvas gameScreen = null;
    public static String highScoreNames[][];
    public static int highScores[][];
    public static long opponentTimes[] = new long[8];
    public static int championshipRound;
    public static boolean championshipComplete = false;

    public RaceLogic()
    {
    }

    public static final void setupRace()
    {
        // The stored setting is zero-based, so setting 2 means 3 laps.
        totalLaps = (byte)(Menu.settingValue(23) + 1);
        int menu = Menu.currentMenu;
        arcadeMode = Menu.items[menu].parentId == 20 || menu == 15 || menu == 21;
        difficulty = Menu.items[menu].parentId == 20 ? (byte)Menu.settingValue(19) : Menu.items[menu].parentId == 9 ? (byte)Menu.settingValue(7) : (byte)Menu.settingValue(5);
        gameMode = Menu.settingValue(10);
        // Non-arcade tracks come from settings 3 or 9, and arcade tracks start at index 9; menu 10
        // outside arcade adds 1.
        trackIndex = menu == 10 && !arcadeMode ? (byte)(Menu.settingValue(9) + 1) : menu == 10 ? (byte)(Menu.settingValue(20) + 9) : !arcadeMode ? (byte)Menu.settingValue(3) : (byte)(Menu.settingValue(16) + 9);
        // Menus 2 and 15 give 0, menu 10 gives 1 (career), menus 13 and 21 give 3, and any other
        // menu gives 0; type 3 is the solo type whose best lap goes into the lap-time table.
        raceType = menu != 2 && menu != 15 ? menu == 10 ? 1 : menu != 13 && menu != 21 ? 0 : 3 : 0;
        // Track data must load before resetRace, because initRoadObjects reads surfaceData.
        loadTrack(trackIndex);
        resetRace();
    }

    public static final void updatePlayerSpeed()
    {
        // Braking removes (7 + upgrade/5) per 10 ticks, so 10 ticks without an upgrade take 7 off.
        if(braking)
            speed[0] -= (7 + upgradeEffects[1] / 5) * frameTicks / 10;
        else
        if(accelerating || autoAccelerate && speed[0] > 50)
        {
            // The gap term grows with the frame's ticks. A non-positive step still adds 1. Example:
            // max 450, speed 250, 20 ticks gives 200 * 20 / 10 / 20 = 20.
            int speedinc = (maxSpeeds[trackIndex] + upgradeEffects[2] - speed[0]) * frameTicks / 10 / 20 - speedBonuses[trackIndex] + upgradeEffects[3];
            // A speed already above the track maximum (for example after an upgrade) is pulled
            // back to it here.
            speed[0] += speedinc > 0 ? speedinc : 1;
            if(speed[0] > maxSpeeds[trackIndex])
                speed[0] = maxSpeeds[trackIndex];
        } else
        if(speed[0] > 0)
            speed[0] -= (speed[0] >> 5) <= 0 ? frameTicks : ((speed[0] >> 5) * frameTicks) / 10;
        // Leaving the road past 132 plus half the rider image width, or riding through a wave,
        // costs one per tick while above half the track maximum.
        if((Math.abs(offset[0]) >= 132 + RaceRenderer.riderImages[RaceRenderer.riderFrame()].getWidth() / 2 || eventFrame != 0) && speed[0] > maxSpeeds[trackIndex] / 2)
            speed[0] -= 1 * frameTicks;
        if(speed[0] < 0)
            speed[0] = 0;
    }

    private static void updateSteering()
    {
        // Held steering moves the angle by (rate - upgrade/5) * ticks / 18; released, it returns
        // toward 0 by 4 per call whatever the frame length.
        if(steerLeft)
            steerAngle -= ((steerRates[trackIndex] - upgradeEffects[0] / 5) * frameTicks) / 18;
        else
        if(steerRight)
            steerAngle += ((steerRates[trackIndex] - upgradeEffects[0] / 5) * frameTicks) / 18;
        else
        if(Math.abs(steerAngle) <= 4)
            steerAngle = 0;
        else
        if(steerAngle > 0)
            steerAngle -= 4;
        else
        if(steerAngle < 0)
            steerAngle += 4;
        // The limit is speed/4 capped at 16, so at speed 40 the angle stays within ±10 and a
        // stopped rider cannot steer.
        int bound = speed[0] >> 2 >= 16 ? 16 : speed[0] >> 2;
        steerAngle = steerAngle > bound ? bound : steerAngle < -bound ? -bound : steerAngle;
    }

    private static void slowDownAfterFinish()
    {
        // Coasts down one per tick and lets the steering recentre, with no input read, after the
        // line is crossed.
        if(speed[0] > 0)
            speed[0] -= 1 * frameTicks;
        speed[0] = speed[0] < 0 ? 0 : speed[0];
        if(Math.abs(steerAngle) <= 4)
            steerAngle = 0;
        else
        if(steerAngle > 0)
            steerAngle -= 4;
        else
        if(steerAngle < 0)
            steerAngle += 4;
    }

    public static final void tick()
    {
        long currentTime = System.currentTimeMillis();
        // Keeping lastFrameTime current while paused stops the pause length from turning into one
        // huge frame on resume.
        if(pauseState > 0)
        {
            lastFrameTime = currentTime;
            return;
        }
        // A 35 ms gap gives 3 ticks; under 10 ms the method returns before updating lastFrameTime,
        // so short gaps add up until a whole tick has passed.
        frameTicks = (int)(currentTime - lastFrameTime) / 10;
        if(lastFrameTime == 0L)
            frameTicks = 1;
        if(frameTicks < 1)
            return;
        // raceTime stays 0 throughout the countdown and starts counting on the first racing frame.
        if(lastFrameTime == 0L || countdown > 0)
            raceTime = 0L;
        else
        if(raceState != 3)
            raceTime += currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        // Any exception is printed and the rest of that frame's update is skipped.
        try
        {
            switch(raceState)
            {
            case 1: // '\001'
                updateRacing();
                break;

            case 0: // '\0'
                updateCountdown();
                updateRoadEvent();
                break;

            // While crashed, opponents keep moving and ranks keep updating, but the player only
            // decelerates.
            case 2: // '\002'
                if(!isSoloRace())
                {
                    for(int i = 1; i < 8; i++)
                        updateOpponent(i);

                }
                updateRank();
                updateCrash();
                break;

            case 3: // '\003'
                // finished makes the results step run once, on the first frame of state 3.
                if(!finished)
                    finishRace();
                slowDownAfterFinish();
                movePlayer();
                break;

            // Initial state after a reset: arms a 300-tick countdown.
            case 4: // '\004'
                countdown = 300;
                raceState = 0;
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void updateRacing()
    {
        // Order matters: movePlayer sets prevPlayerPos, which checkLapLine needs, and ranks are
        // computed only after every rider has moved.
        respawnRoadObjects();
        updateActiveSegment();
        updateRoadEvent();
        updateSteering();
        updatePlayerSpeed();
        movePlayer();
        if(!isSoloRace())
        {
            for(int i = 1; i < 8; i++)
                updateOpponent(i);

        }
        checkLapLine(lapLineSlot);
        sortRanking();
        updateRank();
    }

    private static void updateActiveSegment()
    {
        // The segment only changes outside a curve, so curveOffset keeps using the same triple for
        // the whole curve.
        if(!isInCurve(pos[0]))
        {
            // Past the end of the last curve nothing advances until wrapLap resets activeSegment
            // to 0.
            if(trackSegments[trackSegments.length - 3] + trackSegments[(trackSegments.length - 3) + 2] < pos[0])
                return;
            // Once the player is past the segment's start but not inside it, the curve is behind,
            // so the next triple is taken, wrapping to 0 after the last one.
            if(trackSegments[activeSegment * 3] < pos[0])
                activeSegment = trackSegments.length <= (activeSegment + 1) * 3 ? 0 : activeSegment + 1;
        }
    }

    private static void respawnRoadObjects()
    {
        // The last of the 22 slots is never respawned.
        for(int i = 0; i < slottype.length - 1; i++)
        {
            // Only object types 3 to 41 that are behind the player are moved, by a multiple of
            // 1000 taken from nextInt() % 10.
            if(slotx[i] - pos[0] < 0 && slottype[i] >= 3 && slottype[i] <= 41)
            {
                slotx[i] += 1000 * (MotoGP3.random.nextInt() % 10);
                if(MotoGP3.random.nextInt() % 2 == 1)
                    slotOffset[i] = -slotOffset[i];
            }
        }

    }

    private static void updateRoadEvent()
    {
        // Crossing each multiple of 10000 moves to the next surface entry.
        if(pos[0] > activeEventSlot * 10000 && prevPlayerPos <= activeEventSlot * 10000)
            activeEventSlot++;
        // While a wave is active and not yet passed, nothing else changes.
        if(eventFrame != 0 && pos[0] < eventStartPos + eventFrame * 2)
            return;
        // A finished wave also uses up its entry, so the same value cannot start it again.
        if(eventFrame != 0)
        {
            eventFrame = 0;
            activeEventSlot++;
        }
        if(surfaceSegments[activeEventSlot + 1] >= 200)
        {
            eventStartPos = pos[0];
            // An entry of 200 gives eventFrame 800, which lasts 1600 pos units here.
            eventFrame = surfaceSegments[activeEventSlot + 1] << 2;
        } else
        {
            eventFrame = 0;
        }
    }

    private static void updateCountdown()
    {
        countdown -= frameTicks;
        if(countdown <= 0)
            raceState = 1;
    }

    private static void sortRanking()
    {
        for(int i = 0; i < 8; i++)
        {
            rankpos[i] = pos[i];
            order[i] = i;
        }

        // The player is ranked as if speed + 100 further ahead, which breaks near-ties in the
        // player's favour.
        rankpos[0] += speed[0] + 100;
        // Eight bubble passes over eight entries sort order by descending rankpos.
        for(int j = 0; j < 8; j++)
        {
            for(int i = 0; i < 7; i++)
                if(rankpos[order[i]] <= rankpos[order[i + 1]])
                {
                    int tmp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = tmp;
                }

        }

    }

    private static void checkLapLine(int slot)
    {
        // Detects the frame in which the lap line comes within 20 units ahead, having been at
        // least 20 ahead before the move.
        if(slotx[slot] - pos[0] < 20 && slotx[slot] - prevPlayerPos >= 20)
        {
            lapsDone++;
            // The first crossing only counts the lap start; lap 1's time is measured from raceTime
            // 0, since lastLapTime starts at 0.
            if(lapsDone > 1)
            {
                if(bestLapTime == 0L || raceTime - lastLapTime < bestLapTime)
                    bestLapTime = raceTime - lastLapTime;
                lastLapTime = raceTime;
            }
            // With 3 laps the fourth crossing ends the race; lapsDone is held at 3 for display.
            if(lapsDone > totalLaps)
            {
                lapsDone = totalLaps;
                raceState = 3;
            }
        }
    }

    private static void updateOpponent(int id)
    {
        // Each opponent chases a random target of track maximum + 50 * difficulty minus 0 to 299,
        // changing 1.1 per tick toward it.
        if(speed[id] < maxSpeeds[trackIndex] + 50 * difficulty - Math.abs(MotoGP3.random.nextInt()) % 300)
            speed[id] += 11 * frameTicks / 10;
        else
            speed[id] -= 11 * frameTicks / 10;
        // The curve and wave checks use the player's position, so opponents slow where the player
        // is, not where they are.
        if((isInCurve(pos[0]) || eventFrame != 0) && speed[id] > maxSpeeds[trackIndex] / 2)
        {
            if(MotoGP3.random.nextInt() % 10 == 0)
                offset[id] = MotoGP3.random.nextInt() % 132;
            speed[id] -= 1 * frameTicks;
        }
        if(speed[id] < 0)
            speed[id] = 0;
        pos[id] += (speed[id] * frameTicks) / 10;
    }

    private static void movePlayer()
    {
        // Saved before moving so checkLapLine and updateRoadEvent can detect crossings.
        prevPlayerPos = pos[0];
        pos[0] += (speed[0] * frameTicks) / 10;
        if(pos[0] >= lapLengths[trackIndex])
            wrapLap();
        // The offset drifts toward curveOffset by ticks/10 of the gap, or ticks/7 in rain; with a
        // gap of 100 and 5 ticks that is 50 dry or 71 wet.
        if(isInCurve(pos[0]) && speed[0] > 50)
            if(raining)
                offset[0] += (curveOffset(speed[0] / 3) - offset[0]) * frameTicks / 7;
            else
                offset[0] += (curveOffset(speed[0] / 3) - offset[0]) * frameTicks / 10;
        // Steering pushes the offset the other way: angle 16 over 10 ticks moves it by 64.
        offset[0] -= ((steerAngle << 2) * frameTicks) / 10;
        // Leaving the ±264 band at half the track maximum or faster crashes, except after the
        // finish.
        if(Math.abs(offset[0]) > 264 && speed[0] >= maxSpeeds[trackIndex] / 2 && !finished)
        {
            raceState = 2;
            return;
        }
        if(Math.abs(offset[0]) > 264)
            offset[0] = offset[0] >= 0 ? 264 : -264;
    }

    private static void wrapLap()
    {
        // Every rider is shifted by the same amount, so the gaps between them are kept.
        pos[0] -= lapLengths[trackIndex];
        if(!isSoloRace())
        {
            for(int i = 1; i < 8; i++)
                pos[i] -= lapLengths[trackIndex];

        }
        activeSegment = 0;
        // The event index restarts at 1 here, not 0 as in resetRaceState.
        activeEventSlot = 1;
        eventFrame = 0;
    }

    private static void updateCrash()
    {
        // Slows by 3 per tick without going below zero.
        if(speed[0] > 0 && speed[0] - 1 * frameTicks * 3 >= 0)
            speed[0] -= 1 * frameTicks * 3;
        else
        if(speed[0] > 0)
            speed[0] -= speed[0];
        stoppedTime += frameTicks;
        // Recovery waits for both 300 crash ticks and a full stop.
        if(stoppedTime >= 300 && speed[0] <= 0)
            recoverFromCrash();
    }

    private static void finishRace()
    {
        if(!isSoloRace())
        {
            // The player's time fills its own rank; the loop runs from the last rank upward, so
            // opponentTimes[i + 1] is always set before slot i reads it.
            opponentTimes[currentRank - 1] = raceTime;
            for(int i = 7; i >= 0; i--)
                if(i + 1 > currentRank)
                {
                    // Riders behind get 200 to 10199 ms more than the player; if that is not below
                    // the next slower time, it is set to a fifth of the way from the player's time
                    // toward it.
                    opponentTimes[i] = raceTime + (long)(Math.abs(MotoGP3.random.nextInt()) % 10000) + 200L;
                    if(i != 7 && opponentTimes[i] >= opponentTimes[i + 1])
                        opponentTimes[i] = raceTime + (opponentTimes[i + 1] - raceTime) / 5L;
                } else
                if(i + 1 < currentRank)
                {
                    // Riders ahead finish up to 999 ms before the next slower rider, and a
                    // non-positive result is replaced by a fifth of that rider's time.
                    opponentTimes[i] = opponentTimes[i + 1] - (long)(Math.abs(MotoGP3.random.nextInt()) % 1000);
                    if(opponentTimes[i] <= 0L)
                        opponentTimes[i] = 0L + opponentTimes[i + 1] / 5L;
                }

        }
        if(isQualifyingRace())
        {
            promoted = true;
            // A qualifying finish gives a random grid slot of 1 to 7, which resetRaceState applies
            // in the next championship race.
            promotionRank = Math.abs(MotoGP3.random.nextInt()) % 7 + 1;
        } else
        if(raceType == 3)
        {
            String playerName = !arcadeMode ? Menu.items[18].entries[1].text : Menu.items[6].entries[1].text;
            submitLapTime(playerName, (int)bestLapTime);
        }
        if(!isArcadeMode() && isChampionship())
            applyChampionshipResult();
        if(isArcadeMode() && isChampionship())
        {
            refreshCreditsMenu();
            Menu.currentMenu = 20;
            int credits = Menu.items[29].entries[0].value / 10;
            // Track 9 pays the table value; any other track pays twice the table value less 1000,
            // and the total never drops below 0.
            credits += trackIndex == 9 ? RaceRenderer.timeBonusTable[currentRank - 1] : RaceRenderer.timeBonusTable[currentRank - 1] * 2 - 1000;
            credits = credits <= 0 ? 0 : credits;
            // the last digit of the stored value holds the championship round
            Menu.items[29].entries[0].value = credits * 10 + Menu.items[29].entries[0].value % 10;
            refreshCreditsMenu();
        }
        // Also stops movePlayer from starting a crash while the rider slows down.
        finished = true;
    }

    private static void applyChampionshipResult()
    {
        // The round is advanced before points are added, so addChampionshipPoints sees
        // championshipComplete for the final round.
        Menu.currentMenu = 8;
        advanceChampionshipRound();
        addChampionshipPoints();
    }

    private static void addChampionshipPoints()
    {
        int points = Menu.items[29].entries[1].value;
        points += RaceRenderer.pointsTable[currentRank - 1];
        Menu.items[29].entries[1].value = points;
        if(championshipComplete)
        {
            int l = 1;
            // After the last round the final rank is the first l from 1 to 7 where the points
            // exceed nine times pointsTable[l], or 8 if none does.
            for(; l < 8 && points <= RaceRenderer.pointsTable[l] * 9; l++);
            currentRank = l;
        }
    }

    private static void advanceChampionshipRound()
    {
        // Ranks 1 to 3 add 3, 2 and 1 to that menu value; other ranks add nothing.
        switch(currentRank)
        {
        case 1: // '\001'
            Menu.items[8].entries[1].value += 3;
            break;

        case 2: // '\002'
            Menu.items[8].entries[1].value += 2;
            break;

        case 3: // '\003'
            Menu.items[8].entries[1].value++;
            break;
        }
        championshipRound = Menu.items[29].entries[0].value % 10;
        championshipRound++;
        if(championshipRound == 9)
            championshipComplete = true;
        // Only the last digit changes: 5004 becomes 5005, and the credits above it are kept.
        Menu.items[29].entries[0].value = (Menu.items[29].entries[0].value - Menu.items[29].entries[0].value % 10) + championshipRound;
    }

    public static final boolean isChampionship()
    {
        return raceType == 1 && gameMode == 2;
    }

    public static final void updateRank()
    {
        int rank = 1;
        for(int i = 1; i < 8; i++)
            if(pos[i] > pos[0])
                rank++;

        currentRank = rank;
    }

    public static final boolean isQualifyingRace()
    {
        return raceType == 1 && gameMode == 1;
    }

    public static final boolean isCareerMode()
    {
        return raceType == 1;
    }

    /**
     * Puts the rider back at the road edge, ±132, stopped, and resumes racing.
     */
    private static void recoverFromCrash()
    {
        stoppedTime = 0;
        speed[0] = 0;
        if(offset[0] < -132)
            offset[0] = -132;
        else
        if(offset[0] > 132)
            offset[0] = 132;
        raceState = 1;
    }

    private static void loadTrack(int index)
    {
        // Each track uses two consecutive data pieces; loadIntArray adds 75, so track 3 reads
        // pieces 81 and 82.
        surfaceSegments = loadIntArray(index * 2);
        surfaceData = loadIntArray(index * 2 + 1);
        loadTrackSegments(index);
    }

    public static final void initRoadObjects()
    {
        int j = 0;
        // Each layout triple fills the next slot in order.
        int layout = surfaceData[0];
        // each object is stored as type, position and lateral offset
        for(int i = 0; i < slotLayouts[layout].length; i += 3)
        {
            slottype[j] = slotLayouts[layout][i];
            if(slottype[j] == 2)
            {
                lapLineSlot = j;
                // The lap line position is shifted by 4, the same scale as grid positions, while
                // other objects use a shift of 8.
                slotx[j] = slotLayouts[layout][i + 1] << 4;
            } else
            {
                slotx[j] = slotLayouts[layout][i + 1] << 8;
            }
            // Rescales a ±600 offset to ±264, so 300 gives 132.
            slotOffset[j] = (264 * slotLayouts[layout][i + 2]) / 600;
            j++;
        }

    }

    public static final void placeOpponents()
    {
        int posid = 0;
        for(int i = 1; i < 8; i++)
        {
            // The player's grid slot is skipped, so with currentRank 8 the opponents take slots 0
            // to 6.
            if(posid == currentRank - 1)
                posid++;
            pos[i] = startPositions[posid] << 4;
            // Grid offsets are rescaled by 132/240, so 200 becomes 110.
            offset[i] = (startOffsets[posid] * 132) / 240;
            speed[i] = 0;
            posid++;
        }

    }

    public static final boolean isSoloRace()
    {
        // Career races outside the championship and type-3 races are run without opponents.
        return raceType == 1 && gameMode != 2 || raceType == 3;
    }

    public static final boolean isArcadeMode()
    {
        return arcadeMode;
    }

    public static final void placePlayer()
    {
        pos[0] = startPositions[currentRank - 1] << 4;
        // Unary minus is applied before the shift, so slot 8's -150 gives 150 >> 3 = 18.
        offset[0] = -startOffsets[currentRank - 1] >> 3;
        speed[0] = 0;
    }

    public static final void resetRaceState()
    {
        lastLapTime = 0L;
        lapsDone = 0;
        stoppedTime = 0;
        bestLapTime = 0L;
        // Without a promotion the player starts last, at rank 8.
        if(isChampionship() && promoted)
        {
            if(promoted)
                currentRank = promotionRank;
        } else
        {
            currentRank = 8;
        }
        activeSegment = 0;
        activeEventSlot = 0;
        eventFrame = 0;
        pauseState = 0;
        finished = false;
        // Rain happens when nextInt() is a multiple of 3.
        raining = MotoGP3.random.nextInt() % 3 == 0;
        promoted = false;
    }

    public static final void resetRace()
    {
        // Must come first, because placement reads currentRank and the solo check reads raceType.
        resetRaceState();
        placePlayer();
        if(!isSoloRace())
        {
            placeOpponents();
            sortRanking();
        }
        initRoadObjects();
    }

    public static final void loadSlotLayouts(int filenumber)
    {
        try
        {
            // Piece format: a layout count, then for each layout its length followed by that many
            // ints.
            DataInputStream dis = AppLauncher.openPieceInput(filenumber);
            int count = dis.readInt();
            slotLayouts = new int[count][];
            for(int i = 0; i < count; i++)
            {
                int len = dis.readInt();
                slotLayouts[i] = new int[len];
                for(int j = 0; j < len; j++)
                    slotLayouts[i][j] = dis.readInt();

            }

            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void keyPressed(int key)
    {
        // Input is used only in canvas state 2; each action accepts two key codes.
        switch(GameCanvas.state)
        {
        case 2: // '\002'
            if(key == 19 || key == 8)
            {
                braking = true;
            } else
            if(key == 16 || key == 4)
            {
                steerLeft = true;
            } else
            if(key == 18 || key == 6)
            {
                steerRight = true;
            } else
            if(key == 17 || key == 2)
                accelerating = true;
            else
            if(key == 21)
            {
                // Key 21 confirms a pause: a first press moves from 1 to 2, and a second press
                // leaves the race.
                switch(pauseState)
                {
                case 1: // '\001'
                    pauseState = 2;
                    break;

                case 2: // '\002'
                    gameScreen.dispatchState();
                    break;
                }
            } else
            if(key == 22)
            {
                // After the finish key 22 leaves the race, first resetting the championship and
                // returning to menu 0 if it is complete; otherwise it toggles the pause, and from
                // 2 goes back to 1.
                if(isRaceOver())
                {
                    if(championshipComplete)
                    {
                        Menu.currentMenu = 0;
                        resetChampionship();
                    }
                    gameScreen.dispatchState();
                } else
                if(pauseState > 0)
                {
                    pauseState--;
                } else
                {
                    pauseState++;
                }
            }
            break;
        }
    }

    public static final void keyReleased(int key)
    {
        switch(GameCanvas.state)
        {
        case 2: // '\002'
            // Only the four driving flags are cleared; the pause keys act on press only.
            if(key == 19 || key == 8)
                braking = false;
            else
            if(key == 16 || key == 4)
                steerLeft = false;
            else
            if(key == 18 || key == 6)
                steerRight = false;
            else
            if(key == 17 || key == 2)
                accelerating = false;
            break;
        }
    }

    private static int[] loadIntArray(int idx)
    {
        idx += 75;
        // The array length is the piece size divided by 4; if the read fails, the rest stays zero.
        int data[] = new int[AppLauncher.pieceSize(idx) / 4];
        try
        {
            DataInputStream dis = AppLauncher.openPieceInput(idx);
            for(int i = 0; i < data.length; i++)
                data[i] = dis.readInt();

            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    public static final int curveOffset(int ahead)
    {
        // Inside a curve the target grows with ahead² / divisor; with ahead 100 and divisor 50 it
        // is 200 past the current offset.
        if(isInCurve(pos[0]))
            return ahead * ahead / trackSegments[activeSegment * 3 + 1] + offset[0];
        // Approaching a curve, the square of the distance the lookahead point has reached into it
        // is used instead.
        if(isInCurve(pos[0] + ahead))
            return (pos[0] + ahead - trackSegments[activeSegment * 3]) * (pos[0] + ahead - trackSegments[activeSegment * 3]) / trackSegments[activeSegment * 3 + 1] + offset[0];
        else
            return offset[0];
    }

    private static boolean isInCurve(int distance)
    {
        // Only the active triple is checked, and both ends are excluded.
        if(trackSegments[activeSegment * 3] + trackSegments[activeSegment * 3 + 2] > distance && trackSegments[activeSegment * 3] < distance)
            return true;
        return false;
    }

    public static final int waveOffset(int x)
    {
        // The wave is drawn from eventStartPos up to four times eventFrame ahead; the amplitude
        // factor eventFrame % 3 + 2 is 2, 3 or 4.
        if(eventFrame != 0 && eventStartPos + eventFrame * 2 * 2 >= pos[0] + x)
        {
            // The sine angle runs over the wave length eventFrame * 2, and the product with x is
            // shifted right by 16.
            int wave = x * MathTable.sin((512 * (x + pos[0] - eventStartPos)) / (eventFrame * 2)) >> 16;
            return (eventFrame % 3 + 2) * (wave / 5);
        } else
        {
            return 0;
        }
    }

    public static final void loadTrackSegments(int index)
    {
        System.gc();
        try
        {
            // Piece 105 holds a block count, then each block as a length followed by that many
            // ints; earlier blocks are read and thrown away.
            DataInputStream dis = AppLauncher.openPieceInput(105);
            int blocks = dis.readInt();
            for(int l = 0; l < blocks; l++)
            {
                if(l == index)
                {
                    trackSegments = new int[dis.readInt()];
                    for(int k = 0; k < trackSegments.length; k++)
                        trackSegments[k] = dis.readInt();

                    dis.close();
                    // Returning here skips the second gc call.
                    return;
                }
                int skip = dis.readInt();
                for(int j = 0; j < skip; j++)
                    dis.readInt();

            }

            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.gc();
    }

    public static final boolean isRaceOver()
    {
        return raceState == 3;
    }

    public static final int getPauseState()
    {
        return pauseState;
    }

    private static void saveHighScores()
    {
        try
        {
            // Writes 15 tracks of 8 entries, each an int time and a UTF name, in the order
            // loadHighScores reads them.
            DataOutputStream dos = AppLauncher.openPieceOutput(65);
            for(int i = 0; i < 15; i++)
            {
                for(int j = 0; j < 8; j++)
                {
                    dos.writeInt(highScores[i][j]);
                    dos.writeUTF(highScoreNames[i][j]);
                }

            }

            dos.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void submitLapTime(String name, int laptime)
    {
        byte track = trackIndex;
        int i = 0;
        if(laptime <= 0)
            return;
        // Names are padded with spaces to 8 characters; longer names are kept as they are.
        int leftover = 8 - name.length();
        for(; i < leftover; i++)
            name = new StringBuffer().append(name).append(' ').toString();

        // The table is in ascending order; the new time goes before the first slower entry and the
        // last entry is dropped, so 61000 placed among 60000 and 62000 lands at index 1.
        for(i = 0; i < 8; i++)
            if(highScores[track][i] > laptime)
            {
                for(int j = 7; j >= i + 1; j--)
                {
                    highScores[track][j] = highScores[track][j - 1];
                    highScoreNames[track][j] = highScoreNames[track][j - 1];
                }

                highScores[track][i] = laptime;
                highScoreNames[track][i] = name;
                break;
            }

        // The table is written even when the time did not enter it.
        saveHighScores();
        System.gc();
    }

    public static final void loadHighScores()
    {
        // Arrays are allocated before reading, so a failed read leaves zero times and null names.
        highScores = new int[15][8];
        highScoreNames = new String[15][8];
        try
        {
            DataInputStream dis = AppLauncher.openPieceInput(65);
            for(int i = 0; i < 15; i++)
            {
                for(int j = 0; j < 8; j++)
                {
                    highScores[i][j] = dis.readInt();
                    highScoreNames[i][j] = dis.readUTF();
                }

            }

            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.gc();
    }

    public static final void fillHighScoreMenu()
    {
        // Uses the same track numbering as setupRace: menu 13 takes setting 3, and other menus
        // take arcade setting 16 plus 9.
        int track = Menu.currentMenu == 13 ? Menu.settingValue(3) : Menu.settingValue(16) + 9;
        for(int i = 0; i < 8; i++)
            Menu.items[28].entries[i + 1].text = new StringBuffer().append(i + 1).append(" ").append(highScoreNames[track][i]).append(" - ").append(RaceRenderer.formatTime(highScores[track][i])).toString();

        System.gc();
    }

    public static final void refreshCreditsMenu()
    {
        Menu.items[20].selected = 0;
        // The stored value holds credits times 10, with the last digit used for the championship
        // round.
        int credits = Menu.items[29].entries[0].value / 10;
        Menu.items[20].entries[6].text = new StringBuffer().append("$ ").append(credits).toString();
        for(int j = 0; j < 6; j++)
            Menu.items[20].entries[j].visible = false;

        // One entry is shown per started 1000 credits, capped at 6; 2500 credits shows three.
        for(int i = 0; credits >= 0; i++)
        {
            if(i < 6)
                Menu.items[20].entries[i].visible = true;
            credits -= 1000;
        }

    }

    public static final boolean creditsChanged()
    {
        int credits = Menu.items[29].entries[0].value / 10;
        // 100 is the amount resetCredits stores.
        return credits != 100;
    }

    public static final boolean hasChampionshipProgress()
    {
        return Menu.items[29].entries[0].value % 10 != 0;
    }

    public static final void resetCredits()
    {
        // Sets 100 credits (stored as 1000) and keeps the round digit.
        Menu.items[29].entries[0].value = 1000 + Menu.items[29].entries[0].value % 10;
        Menu.items[20].selected = 0;
        for(int i = 0; i < 6; i++)
            Menu.items[20].entries[i].visible = false;

    }

    public static final void resetChampionship()
    {
        // Clears the round digit but keeps the credits; the points and the completion flag are
        // reset inside the loop.
        Menu.items[29].entries[0].value -= Menu.items[29].entries[0].value % 10;
        Menu.items[8].entries[1].value = 18;
        for(int i = 2; i < 6; i++)
        {
            Menu.items[8].entries[i].value = 0;
            Menu.items[29].entries[1].value = 0;
            championshipComplete = false;
        }

    }

}

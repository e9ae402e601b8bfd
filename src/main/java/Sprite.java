/**
 * One record per court object: sprites[0] is the ball, 1 and 2 are the
 * player's pair (x < 0), 3 and 4 the AI pair (x > 0).
 */
final class Sprite
{
    // position (1/256 units); net at x = 0
    int posX;
    int posY;
    int posZ;
    int prevX;
    int prevY;
    int prevZ;
    int targetX;
    int targetY;
    int targetZ;
    int screenX;
    int screenY;
    boolean active;
    // 1 = ball, 2 = player
    int kind;
    // team / control: 1 = human pair, 2 = AI pair
    int controller;
    int partner;
    // character id: strings[43 + id], portrait part 15 + id
    int variant;
    // row of the AI profile table (11 ints per row); set from the character id
    int profile;
    // animation
    int state;
    int pendingState;
    int frame;
    int frameSpeed;
    int actionDone;
    // ball flight
    int pathIndex;
    int spikePath;
    int trailIndex;
    int sideHits;
    int totalHits;
    int hitType;
    int spin;
    int rotation;
    int trajectoryPhase;
    int reach;
    int fallSpeed;
    int stepTimer;
    // AI
    boolean alert;
    int decisionTime;
    int targetIndex;
    int moveTime;
    int turnTime;
    int hitTime;
    int cooldown;
}

/*
 * Runs a one-stroke map puzzle in which twelve map points are built in the constructor and each
 * tap on a point asks connect to join it to the current point with a line. A tap reaches connect
 * through PointNode.onReleased and onPointSelected, which plays a sound first. connect checks the
 * current point's neighbour list in routes, adds a rotated line bitmap to lines, lights the new
 * point and moves current to it. Going back to the first point ends the attempt: the stage clears
 * only when the path used exactly eleven lines, left the ninth point dark and never set
 * wrongRoute, and otherwise restart puts everything back to the start.
 */
package app.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

public class MapScreen extends PuzzleView {

    /**
     * A tappable map point; lit picks which of its two bitmaps onDraw shows, and releasing it
     * hands the point to the owning screen.
     */
    public class PointNode extends PuzzlePiece {
        MapScreen owner;
        public Bitmap litBitmap = null;
        public boolean lit = false;

        PointNode(MapScreen owner) {
            this.owner = owner;
        }

        /**
         * Recycles the lit image as well as the base bitmap, and nulls it so a second call
         * recycles nothing more.
         */
        @Override
        public void recycleBitmap() {
            super.recycleBitmap();
            if (this.litBitmap != null) {
                this.litBitmap.recycle();
                this.litBitmap = null;
            }
        }

        /**
         * Base release handling runs first, then the owner decides whether this point can extend
         * the path.
         */
        @Override
        public void onReleased(int x, int y) {
            super.onReleased(x, y);

            owner.onPointSelected(this);
        }
    }

    /**
     * One drawn connection; onDraw places it by center and angle, so center must be set before the
     * segment is added to lines.
     */
    public class LineSegment extends PuzzlePiece {
        public Point center;    //ピースの中心座標
    }

    private ArrayList<PointNode> points = new ArrayList<>();
    private ArrayList<LineSegment> lines = new ArrayList<>();

    /**
     * The point the path currently ends at; connect only draws lines that start here. It begins as
     * the first point and restart sets it back.
     */
    private PointNode current;

    /**
     * Neighbour lists indexed by group minus one, each holding zero-based indices into points, so
     * route #1 listing 1, 2, 4 and 11 links group 1 to groups 2, 3, 5 and 12.
     */
    private ArrayList<ArrayList<Integer>> routes;

    /**
     * Set when group 10 is reached by the seventh line; while it is true, reaching the goal always
     * fails until restart clears it.
     */
    boolean wrongRoute = false;

    public MapScreen(PuzzleActivity activity) {
        super(activity);

        wrongRoute = false;

        PointNode point;
        // Each point's dp(97)-square image is centred on a coordinate from a 768-wide layout: at
        // an image width of 768, dp(81) - dp(97)/2 = 81 - 48 = 33. Only this first point starts
        // lit and becomes current.
        point = new PointNode(this);
        point.group = 1;
        point.position = new Point(dp(81) - dp(97)/2,dp(470) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        point.lit = true;
        points.add(point);
        current = point;
        point = new PointNode(this);
        point.group = 2;
        point.position = new Point(dp(185) - dp(97)/2,dp(266) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 3;
        point.position = new Point(dp(340) - dp(97)/2,dp(338) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 4;
        point.position = new Point(dp(581) - dp(97)/2,dp(456) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 5;
        point.position = new Point(dp(398) - dp(97)/2,dp(562) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 6;
        point.position = new Point(dp(262) - dp(97)/2,dp(671) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 7;
        point.position = new Point(dp(687) - dp(97)/2,dp(653) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 8;
        point.position = new Point(dp(673) - dp(97)/2,dp(311) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 9;
        point.position = new Point(dp(522) - dp(97)/2,dp(93) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 10;
        point.position = new Point(dp(521) - dp(97)/2,dp(275) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 11;
        point.position = new Point(dp(262) - dp(97)/2,dp(62) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);
        point = new PointNode(this);
        point.group = 12;
        point.position = new Point(dp(68) - dp(97)/2,dp(121) - dp(97)/2);
        point.pivot = new Point(dp(97),dp(97));
        point.bitmap = loadImage("mappoint.png",point.pivot.x,point.pivot.y);
        point.litBitmap = loadImage("mappoint2.png",point.pivot.x,point.pivot.y);
        points.add(point);

        routes = new ArrayList<ArrayList<Integer>>();
        // Lists are added in group order, so routes.get(g - 1) is group g's list; adding or
        // reordering points means keeping these lists in step.
        ArrayList<Integer> route;
        //#1
        route = new ArrayList<Integer>(); route.add(1); route.add(2); route.add(4); route.add(11);
        routes.add(route);
        //#2
        route = new ArrayList<Integer>(); route.add(0); route.add(2); route.add(10); route.add(11);
        routes.add(route);
        //#3
        route = new ArrayList<Integer>(); route.add(0); route.add(1); route.add(3); route.add(4); route.add(9);
        routes.add(route);
        //#4
        route = new ArrayList<Integer>(); route.add(2); route.add(4); route.add(6); route.add(9);
        routes.add(route);
        //#5
        route = new ArrayList<Integer>(); route.add(0); route.add(2); route.add(3); route.add(5); route.add(6);
        routes.add(route);
        //#6
        route = new ArrayList<Integer>(); route.add(4); route.add(6);
        routes.add(route);
        //#7
        route = new ArrayList<Integer>(); route.add(3); route.add(4); route.add(5); route.add(7);
        routes.add(route);
        //#8
        route = new ArrayList<Integer>(); route.add(6); route.add(8); route.add(9);
        routes.add(route);
        //#9
        route = new ArrayList<Integer>(); route.add(7); route.add(9); route.add(10);
        routes.add(route);
        //#10
        route = new ArrayList<Integer>(); route.add(2); route.add(3); route.add(7); route.add(8); route.add(10);
        routes.add(route);
        //#11
        route = new ArrayList<Integer>(); route.add(1); route.add(8); route.add(9); route.add(11);
        routes.add(route);
        //#12
        route = new ArrayList<Integer>(); route.add(0); route.add(1); route.add(10);
        routes.add(route);
    }

    /**
     * Returns the first point in list order whose contains accepts (x, y), or null when the touch
     * misses every point.
     */
    private PointNode findPointAt(int x, int y) {
        for(int i = 0; i < points.size(); i++) {
            PointNode p = points.get(i);
            if(p.contains(x,y)) {
                return p;
            }
        }

        return null;
    }

    @Override
    public void detach() {
        // Base detach runs first, then the line bitmaps and both bitmaps of each point are
        // recycled.
        super.detach();

        for(int i = 0; i < lines.size(); i++) {
            LineSegment l = lines.get(i);
            l.recycleBitmap();
        }

        for(int i = 0; i < points.size(); i++ ) {
            PointNode p = points.get(i);
            p.recycleBitmap();
        }
    }

    @Override
    public void pressPointer(int tag, int x, int y) {
        // A press only starts a drag on a hit point; the path itself is extended on release.
        super.pressPointer(tag, x, y);

        PointNode point = findPointAt(x,y);
        if(point != null) {
            startDrag(point, tag, x, y);
        }
    }

    /**
     * Scales a length in 768-wide reference units to the image width, truncating: with imageSize.x
     * of 1536, dp(97) gives 194.
     */
    public int dp(float px) {
        return (int)(px * (activity.imageSize.x / 768.0f));
    }


    /**
     * Drops every line and darkens every point except index 0, the start, which stays lit; current
     * and wrongRoute are left for restart to reset.
     */
    void reset() {
        if(lines != null) {
            lines.clear();
        }
        for(int i = 1; i < points.size(); i++ ) {
            PointNode point = points.get(i);
            point.lit = false;
        }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Lines are drawn before points so the points sit on top of them.
        for(int i = 0; i < lines.size(); i++) {
            LineSegment l = lines.get(i);

            // Moves the bitmap's centre to the origin, rotates there, then moves it to the
            // midpoint of the two point centres; rotating before centring would swing it around
            // its corner.
            Matrix matrix = new Matrix();
            matrix.postTranslate(-l.pivot.x/2, -l.pivot.y/2);
            matrix.postRotate(l.angle);
            matrix.postTranslate(l.center.x, l.center.y);
            canvas.drawBitmap(l.bitmap, matrix, null);
        }

        for(int i = 0; i < points.size(); i++) {
            PointNode p = points.get(i);

            Bitmap b = p.lit ? p.litBitmap : p.bitmap;
            drawBitmap(canvas,b,p.position.x,p.position.y);
        }
    }

    /**
     * Accepts point only when its index is in current's neighbour list and it is either unlit or
     * the start point; any other tap is ignored. Lit points other than the start cannot be visited
     * twice.
     */
    void connect(PointNode point) {
        if(current == null) return;

        //現在の点と、次の点が結ばれるか

        ArrayList<Integer> route = routes.get(current.group - 1);   //繋がる先のリスト

        boolean isConnect = false;
        for(int i = 0; i < route.size(); i++) {
            if(route.get(i) == point.group - 1) {

                if(point.lit == false || point.group == 1) {    //スタートポイントだったら
                    isConnect = true;
                }

                break;
            }
        }

        //隣接していない、または既に点灯済み
        if(!isConnect) {
            return;
        }

        //線を引く
        Point p0 = new Point(current.position.x, current.position.y);
        Point p1 = new Point(point.position.x, point.position.y);


        // Positions are top-left corners, so half the image size is added to get centres.
        Point center0 = new Point(p0.x + dp(97)/2,p0.y + dp(97)/2);
        Point center1 = new Point(p1.x + dp(97)/2,p1.y + dp(97)/2);

        double line_length_x = Math.pow(center1.x - center0.x, 2);
        double line_length_y = Math.pow(center1.y - center0.y, 2);
        double line_length = Math.sqrt( line_length_x + line_length_y);
        // atan2 of start minus end points from the new point back to the current one: with centre1
        // 100 units to the right it gives 180 degrees, and the +90 below makes 270, which turns
        // the upright bitmap horizontal.
        double line_angle = Math.atan2(p0.y + dp(97)/2 - (p1.y + dp(97)/2), p0.x + dp(97)/2 - (p1.x + dp(97)/2));

        LineSegment l = new LineSegment();
        l.position = new Point(p0.x + dp(97)/2,p0.y + dp(97)/2);
        // The bitmap is dp(25) wide and as tall as the distance between centres, so once rotated
        // it spans from one centre to the other.
        l.pivot = new Point(dp(25), (int) (line_length));
        l.bitmap = loadImage("map_line.png", l.pivot.x, l.pivot.y);
        l.angle = (float) (line_angle * (180.0f / Math.PI));
        l.angle += 90.0f;
        l.center = new Point(center0.x + (center1.x - center0.x)/2, center0.y + (center1.y - center0.y)/2);

        //#10チェック
        if(point.group == 10 && lines.size() == 6){
            // lines.size() is read before the new line is added, so this fires when the seventh
            // line ends at group 10.
            wrongRoute = true;
        }

        lines.add(l);
        postInvalidate();

        // A non-start point advances the path; reaching the start judges the attempt and leaves
        // current unchanged.
        if(point.group != 1) {
            //ゴール以外
            current = point;
            current.lit = true;
        } else {
            //ゴール到着

            if(points.get(8).lit == false && lines.size() == 11 && wrongRoute == false){
                activity.onStageClear();
            } else {
                activity.showErrorToast();
                // After the error message the path is wiped and play begins again from the start
                // point.
                restart();
            }
        }
    }

    /**
     * Clears lines and lights, then returns current to the start and clears wrongRoute, which
     * reset alone does not touch.
     */
    public void restart() {
        reset();
        current = points.get(0);
        wrongRoute = false;
    }

    /**
     * Sound effect 19 plays on every tap, accepted or not, before connect decides.
     */
    public void onPointSelected(PointNode point) {
        GameManager.getInstance().playSe(activity,19);

        connect(point);
    }

}

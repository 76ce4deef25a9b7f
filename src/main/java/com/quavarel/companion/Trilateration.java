/*
 * Estimates a two-dimensional position from observers' coordinates and signal readings, and
 * returns it as a two-element [x, y] list or null. getCoordinates chooses a method by observer
 * count: one observer yields its own position, two yield a point on the segment between them
 * placed by converted readings, and three or more go to multiPoints. multiPoints turns the
 * readings into radii and scales them by a common factor from intersectAdjust. For each of the six
 * orderings of three observers from permute, it averages the pairwise circle intersections and
 * tests each average against all three circles with isPtIntersect. Drawing calls sit in try blocks
 * that catch NullPointerException, so a null Paint or Canvas just skips drawing.
 */
package com.quavarel.companion;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The static methods below never read these instance fields; all their data comes in through their
 * arguments.
 */
public class Trilateration {
    Canvas canvas;
    Paint paint;
    /**
     * x, y and r are parallel lists: one index refers to one observer's x, y and signal reading.
     */
    ArrayList<Integer> x=new ArrayList<>();
    ArrayList<Integer> y=new ArrayList<>();
    ArrayList<Integer> r=new ArrayList<>();

    /**
     * posArr holds indices into x, y and r, and obsName holds one name per observer at the
     * matching index.
     */
    ArrayList<Integer> posArr=new ArrayList<>();
    ArrayList<String> obsName=new ArrayList<>();


    /**
     * Stores the caller's list objects themselves, so later changes the caller makes to them are
     * visible through these fields.
     */
    public Trilateration(ArrayList<Integer> posArr, ArrayList<Integer> xArr, ArrayList<Integer> yArr, ArrayList<Integer> rArr, ArrayList<String> obsArr) {
        this.posArr=posArr;
        this.x = xArr;
        this.y = yArr;
        this.r = rArr;
        this.obsName = obsArr;
    }


    //p: position arr for closest observer
    //x: observer x coord arr
    //y: observer y coord arr
    //r: observer distance from sensor arr
    public static ArrayList<Integer> getCoordinates(ArrayList<Integer> p, ArrayList<Integer> x, ArrayList<Integer> y, ArrayList<Integer> r, ArrayList<String> obsArr, Paint p1, Canvas c) {
        Log.d("trilateration", x.toString());
        Log.d("trilateration", y.toString());
        Log.d("trilateration", r.toString());
        final String TAG = "trilateration";
        Log.d(TAG, "Process location");
        // coord stays null when x is empty, since no branch runs; callers then get the same null
        // that multiPoints returns when it finds no location. For more than two observers, p must
        // hold at least three valid indices into x, y and r.
        ArrayList<Integer> coord=null;
        if(x.size()==1) {
            //only one there?
            coord = onePoint(x, y, r, obsArr);
        } else if(x.size()==2) {
            //two?
            coord = twoPoints(x, y, r, obsArr);
        } else if(x.size()>2) {
            //drawing is disabled here, so no paint or canvas is passed on
            coord = multiPoints(p,x, y, r, obsArr, null, null);
        }
        return coord;
    }

    /**
     * Returns a new list holding observer 0's x then y; getCoordinates calls it only when x has
     * exactly one entry.
     */
    private static ArrayList<Integer> onePoint(ArrayList<Integer> x, ArrayList<Integer> y, ArrayList<Integer> r, ArrayList<String> obsArr) {
        //use the first observer's coordinate
        ArrayList<Integer> ret = new ArrayList<>();
        ret.add(x.get(0));
        ret.add(y.get(0));

        return ret;
    }

    /**
     * Places the estimate on the segment from observer 0 to observer 1, a fraction pctg1 of the
     * way along it, so a larger weight for observer 0 puts the point farther from observer 0. For
     * example, observers at (0,0) and (30,40) that both read -40 get weight 1.3427 each, pctg1 is
     * 0.5, the segment is 50 long, the step is (15, 20) and the result is (15, 20).
     */
    private static ArrayList<Integer> twoPoints(ArrayList<Integer> x, ArrayList<Integer> y, ArrayList<Integer> r, ArrayList<String> obsArr) {
        //initialize list here
        ArrayList<Integer> ret = new ArrayList<>();

        int sum=0;
        for(int i=0; i<x.size(); i++) {
            sum+=x.get(i);
        }
        int sumy=0;
        for(int i=0; i<y.size(); i++) {
            sumy+=y.get(i);
        }
        double meanX=sum/x.size();
        double meanY=sumy/y.size();

        double r1 = readjust(r.get(0));
        double r2 = readjust(r.get(1));

        // A reading above -35 gives weight 0. If both readings are above -35, sums is 0 and pctg1
        // is NaN; Math.round then turns the NaN steps into 0 and the result is observer 0's
        // position. If only observer 0's reading is above -35, pctg1 is 0 and the result is
        // observer 0's position. If only observer 1's is, pctg1 is 1 and the result is observer
        // 1's position.
        double sums=r1+r2;
        Log.d("trilateration","Sum: "+sums);
        //share of the first observer in the total readjusted signal
        double pctg1=r1/sums;
        Log.d("trilateration","Percent: "+pctg1);

        double x1;
        double x2;
        double y1;
        double y2;
        double xln;
        double yln;
        // The coordinates are sorted so that xln and yln are never negative; the branches near the
        // end restore the direction toward observer 1.
        if(x.get(0)<x.get(1)) {
            x1=x.get(0);
            x2=x.get(1);
            xln=x2-x1;
        } else {
            x1=x.get(1);
            x2=x.get(0);
            xln=x2-x1;
        }
        Log.d("trilateration","xln "+xln);

        if(y.get(0)<y.get(1)) {
            y1=y.get(0);
            y2=y.get(1);
            yln=y2-y1;
        } else {
            y1=y.get(1);
            y2=y.get(0);
            yln=y2-y1;
        }
        Log.d("trilateration","yln "+yln);

        //distance between the two observers
        double rLength = Math.sqrt(Math.pow(xln, 2) + Math.pow(yln, 2));
        Log.d("trilateration","Length "+rLength);

        //part of the distance that belongs to the first observer
        double adjLength=rLength*pctg1;
        Log.d("trilateration","Adjusted Hypo: "+adjLength);

        // Since xln and yln are never negative, xlnrat lies in [0, 1] and the angle in [0, π/2].
        // Converting to degrees and back cancels, so calcX comes to pctg1*xln and calcY to
        // pctg1*yln. When both observers share a position, rLength is 0 and xlnrat is NaN, and the
        // rounding below turns both steps into 0.
        double xlnrat = xln/rLength; //adjacent
        double ylnrat = yln/rLength; //opposite
        double ang=Math.acos(xlnrat);
        double angDeg = ang * (180 / Math.PI);
        Log.d("trilateration",""+angDeg);
        //calculate x and y based on angle from origin point; add if first point is less than second point
        double calcX = adjLength*Math.cos(Math.PI/180 * angDeg);
        // Math.round returns a long that is stored back as a double, so each step is a whole
        // number before it is added to observer 0's position.
        calcX = Math.round(calcX); //round to the nearest integer
        double calcY = adjLength*Math.sin(Math.PI/180 * angDeg); //opposite
        calcY = Math.round(calcY);
        Log.d("trilateration","Rssi Length "+adjLength+"; x: " + calcX + ", y: " + calcY);
        // Every combination of less, equal and greater for the x and y comparisons reaches one of
        // the four branches below, so these zero starting values never reach the result.
        double aX=0;
        double aY=0;

        // Each branch starts from observer 0 and steps toward observer 1. Observers that share an
        // x or a y value take the first three branches, with no step along that axis.
        if(x.get(0)<=x.get(1) && y.get(0)>=y.get(1)) {
            aX = x.get(0)+calcX;
            aY = y.get(0)-calcY; //top left
        } else if(x.get(0)>x.get(1) && y.get(0)>=y.get(1)) {
            aX = x.get(0)-calcX;
            aY = y.get(0)-calcY; //top right
        }else if(x.get(0)>=x.get(1) && y.get(0)<y.get(1)) {
            aX = x.get(0)-calcX;
            aY = y.get(0)+calcY; //bottom right
        }else if(x.get(0)<x.get(1) && y.get(0)<y.get(1)){
            aX = x.get(0)+calcX;
            aY = y.get(0)+calcY; //bottom left
        }

        Log.d("trilateration","Adjusted Position is ("+aX+", "+aY+")");
        // aX and aY already hold whole numbers here, so this rounding only converts them to int.
        ret.add((int) Math.round(aX));
        ret.add((int) Math.round(aY));

        return ret;
    }

    /**
     * Returns the first averaged intersection point, in any ordering, that passes isPtIntersect.
     * Failing that, it returns the mean of the midpoints collected from orderings whose scaled
     * circles all cross, and otherwise null. Only the three observers named by the first three
     * entries of posArr take part, whatever the size of x.
     */
    private static ArrayList<Integer> multiPoints(ArrayList<Integer> posArr,ArrayList<Integer> x, ArrayList<Integer> y, ArrayList<Integer> r, ArrayList<String> obsArr, Paint paint, Canvas canvas) {
        //initialize list here
        ArrayList<Integer> ret = new ArrayList<>();

        // With posArr starting 0, 1, 2 the orderings are [2,1,0], [1,2,0], [1,0,2], [2,0,1],
        // [0,2,1], [0,1,2]. Each is a cycle over the same three observers, three of them going one
        // way round and three the other.
        ArrayList<ArrayList<Integer>> perm = permute(posArr);
        Log.d("trilateration",perm.toString());
        //turn rssi values into radiuses

        ArrayList<Double> newR;
        // readjustGroup maps each reading to a positive radius; unlike readjust, it maps a reading
        // above -35 to 1 rather than 0.
        newR=readjustGroup(r);
        Log.d("trilateration",newR.toString());

        // These lists persist across all orderings and feed the fallback average after the last
        // one.
        ArrayList<Double> endResultX=new ArrayList<>();
        ArrayList<Double> endResultY=new ArrayList<>();

        for(int i=0; i<perm.size(); i++) {
            ArrayList<Integer> perm1 = perm.get(i);
            // tradPointsCt and the four totals restart for each ordering, so each ordering's
            // averages use only its own three pairs.
            int tradPointsCt=0;
            // This value is 1 when no pair needed scaling.
            double adjust = intersectAdjust(perm1,x,y,newR);
            // isTriangle is true only when each of the three pairs of scaled circles crosses at
            // two points; it gates the fallback below, not the early returns.
            boolean isTriangle = isAllIntersect(adjust,perm1,x,y,newR);
            Log.d("trilateration","adjust: "+adjust);

            double x1Total=0;
            double x2Total=0;
            double y1Total=0;
            double y2Total=0;
            // j visits the pairs (perm1[0],perm1[1]) and (perm1[1],perm1[2]), and, by wrapping j2
            // to 0, (perm1[2],perm1[0]).
            for(int j=0; j<perm1.size(); j++) {
                int first = perm1.get(j);
                int j2 = j+1;
                if(j==perm1.size()-1) {
                    j2=0;
                }
                int second = perm1.get(j2);
                //centerpoints are x,y; radius is newR

                Log.d("trilaterationg",""+first);
                Log.d("trilaterationx",""+x.get(first));
                Log.d("trilaterationy",""+y.get(first));
                Log.d("trilaterationx2",""+x.get(second));
                Log.d("trilaterationy2",""+y.get(second));
                Log.d("trilaterationr",""+newR.get(first)*adjust);
                //draw the observer and its circle
                try {
                    canvas.drawCircle(x.get(first), y.get(first), 2, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x.get(first), y.get(first), (int) (newR.get(first)*adjust), paint);
                    paint.setStyle(Paint.Style.FILL);
                } catch (NullPointerException e) {
                    //nothing to draw on
                }
                //d^2 should not equal 0 for a formula to work; check if x1 equals x2 and y1 equals y2 too; allDiffCoords should return true to proceed
                boolean diff = allDiffCoords(x.get(first), y.get(first), x.get(second), y.get(second));
                Log.d("trilateration","Is different? "+diff);

                // d2Traditional is the squared distance between the two centers; when it is 0, the
                // divisions below give 0/0, the points come out NaN, and the guard further down
                // skips the pair.
                double d2Traditional = Math.pow(x.get(second) - x.get(first), 2) + Math.pow(y.get(second) - y.get(first), 2);
                Log.d("trilaterationd2",""+d2Traditional);

                // k1 is positive when the scaled circles are closer than the sum of their radii,
                // and k2 is positive when they are farther apart than the difference of their
                // radii. The product is therefore negative, and its root NaN, whenever the circles
                // do not cross. For crossing circles, kf is the area of the triangle formed by the
                // two centers and one intersection point.
                double k1Traditional = (Math.pow(newR.get(first)*adjust + newR.get(second)*adjust,2) - d2Traditional);
                Log.d("trilaterationk1",""+k1Traditional);

                double k2Traditional = d2Traditional - Math.pow(newR.get(first)*adjust - newR.get(second)*adjust,2);
                Log.d("trilaterationk2",""+k2Traditional);

                double kfTraditional = 0.25*Math.sqrt(k1Traditional*k2Traditional);
                Log.d("trilaterationkf",""+kfTraditional);

                //x values of the two intersection points of the circles
                double firstXTraditional = x.get(first) + x.get(second);
                // Each intersection is the midpoint of the centers, shifted along the center line
                // by (r1²−r2²)/(2·d2) times the center difference, plus or minus a perpendicular
                // half-chord offset. For centers (0,0) and (8,0) with scaled radii 5 and 5, d2 is
                // 64, k1 is 36, k2 is 64 and kf is 12, the shift is 0, and the points come out (4,
                // 3) and (4, -3).
                double secondXTraditional = x.get(second) - x.get(first);
                double thirdXTraditional = Math.pow(newR.get(first)*adjust, 2);
                double fourthXTraditional = Math.pow(newR.get(second)*adjust, 2);
                double fifthXTraditional = thirdXTraditional - fourthXTraditional;
                double sixthXTraditional = fifthXTraditional*secondXTraditional/(2*d2Traditional);
                double seventhXTraditional = (y.get(first) - y.get(second))*2*kfTraditional/d2Traditional;
                double xTraditional1 = firstXTraditional/2 + sixthXTraditional + seventhXTraditional;
                double xTraditional2 = firstXTraditional/2 + sixthXTraditional - seventhXTraditional;
                // xTraditionalNew, like yTraditionalNew below, is the midpoint of the two
                // intersections, which lies on the line between the centers.
                double xTraditionalNew = (xTraditional1+xTraditional2)/2;

                Log.d("trilaterationx1",""+xTraditional1);
                Log.d("trilaterationx2",""+xTraditional2);
                Log.d("trilaterationnewx",""+xTraditionalNew);

                //y values of the two intersection points of the circles
                double firstY1Traditional = y.get(first)+y.get(second);
                double secondY1Traditional = y.get(second)-y.get(first);
                double thirdY1Traditional = thirdXTraditional-fourthXTraditional;
                double fourthY1Traditional = thirdY1Traditional*secondY1Traditional/(2*d2Traditional);
                // Point 1's offset from the midpoint is the first-to-second center direction
                // turned a quarter turn and scaled to the half chord. Point 1 therefore sits on
                // the same side of the directed pair in every pair, so one ordering's x1Total
                // gathers one side of its cycle, and the orderings going the other way round
                // gather the other side there.
                double fifthY1Traditional = -((x.get(first) - x.get(second))*2*kfTraditional/d2Traditional);
                double yTraditional1 = firstY1Traditional/2 + fourthY1Traditional + fifthY1Traditional;
                double yTraditional2 = firstY1Traditional/2 + fourthY1Traditional - fifthY1Traditional;
                double yTraditionalNew = (yTraditional1+yTraditional2)/2;

                try {
                    paint.setColor(Color.BLUE);
                    canvas.drawCircle((int)xTraditional1, (int)yTraditional1, 5, paint);
                    paint.setColor(Color.RED);
                    canvas.drawCircle((int)xTraditional2, (int)yTraditional2, 5, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle((int)xTraditionalNew, (int)yTraditionalNew, 5, paint);
                } catch (NullPointerException e) {
                    //nothing to draw on
                }

                // A pair counts only when all four coordinates are numbers. Circles that miss each
                // other, nest, or share a center produce NaN and leave the totals unchanged.
                if(!Double.isNaN(xTraditional1) && !Double.isNaN(yTraditional1) && !Double.isNaN(xTraditional2) && !Double.isNaN(yTraditional2)) {
                    Log.d("trilateration","1("+xTraditional1+", "+yTraditional1+")");
                    Log.d("trilateration","2("+xTraditional2+", "+yTraditional2+")");
                    Log.d("trilateration","("+xTraditionalNew+", "+yTraditionalNew+")");
                    tradPointsCt++;
                    x2Total+=xTraditional2;
                    y2Total+=yTraditional2;
                    x1Total+=xTraditional1;
                    y1Total+=yTraditional1;
                }
                // With no counted pairs, tradPointsCt is 0 and every average is 0/0, or NaN; the
                // checks below skip NaN, so that ordering adds nothing.
                if(j == perm1.size()-1) {
                    double avgx1 = x1Total/tradPointsCt;
                    double avgy1 = y1Total/tradPointsCt;
                    double avgx2 = x2Total/tradPointsCt;
                    double avgy2 = y2Total/tradPointsCt;
                    // The semifinal point is the midpoint of the two one-sided averages.
                    double semifinalAvgX = (avgx1+avgx2)/2;
                    double semifinalAvgY = (avgy1+avgy2)/2;
                    Log.d("trilateration","Semifinal1("+avgx1+", "+avgy1+")");
                    Log.d("trilateration","Semifinal2("+avgx2+", "+avgy2+")");
                    Log.d("trilateration","SemifinalAvg("+semifinalAvgX+", "+semifinalAvgY+")");
                    try {
                        paint.setColor(Color.BLUE);
                        canvas.drawCircle((int) avgx1, (int) avgy1, 5, paint);
                        paint.setColor(Color.RED);
                        canvas.drawCircle((int) avgx2, (int) avgy2, 5, paint);
                        paint.setColor(Color.BLACK);
                        canvas.drawCircle((int) semifinalAvgX, (int) semifinalAvgY, 5, paint);
                    } catch (NullPointerException e) {
                        //nothing to draw on
                    }
                    // The test uses the first three indices of this order, which are the same
                    // three observers in every order. NaN averages are never tested.
                    if(!Double.isNaN(avgx1) && isPtIntersect(adjust,avgx1,avgy1,x.get(perm1.get(0)),y.get(perm1.get(0)),newR.get(perm1.get(0)),x.get(perm1.get(1)),y.get(perm1.get(1)),newR.get(perm1.get(1)),x.get(perm1.get(2)),y.get(perm1.get(2)),newR.get(perm1.get(2)),paint,canvas)) {
                        Log.d("trilateration","Closest("+avgx1+", "+avgy1+")");
                        ret.add((int)avgx1);
                        ret.add((int)avgy1);
                        return ret;
                    }
                    if(!Double.isNaN(avgx2) && isPtIntersect(adjust,avgx2,avgy2,x.get(perm1.get(0)),y.get(perm1.get(0)),newR.get(perm1.get(0)),x.get(perm1.get(1)),y.get(perm1.get(1)),newR.get(perm1.get(1)),x.get(perm1.get(2)),y.get(perm1.get(2)),newR.get(perm1.get(2)),paint,canvas)) {
                        Log.d("trilateration","Closest("+avgx2+", "+avgy2+")");
                        ret.add((int)avgx2);
                        ret.add((int)avgy2);
                        return ret;
                    }
                    // Only orderings whose scaled circles all cross contribute their midpoint to
                    // the fallback.
                    if(!Double.isNaN(semifinalAvgX) && !Double.isNaN(semifinalAvgY) && isTriangle) {
                        endResultX.add(semifinalAvgX);
                        endResultY.add(semifinalAvgY);
                        Log.d("trilateration","Added");
                    }
                    // After the last ordering, the collected midpoints are averaged, rounded up by
                    // Math.ceil and made non-negative by Math.abs. Midpoint x values 10.2 and 11.6
                    // average to 10.9 and give 11; a mean of -3.4 gives -3 and then 3. If nothing
                    // was collected, the k loop does not run and control falls through to the null
                    // return.
                    if(i == perm.size()-1) {
                        double xfinal=0;
                        double yfinal=0;
                        for(int k = 0; k<endResultX.size(); k++) {
                            xfinal+=endResultX.get(k);
                            yfinal+=endResultY.get(k);
                            if(k == endResultX.size()-1) {
                                Log.d("trilateration","("+xfinal/endResultX.size()+", "+yfinal/endResultX.size()+")");
                                Double finalX = Math.abs(Math.ceil(xfinal/endResultX.size()));
                                Double finalY = Math.abs(Math.ceil(yfinal/endResultX.size()));
                                ret.add(finalX.intValue());
                                ret.add(finalY.intValue());
                                return ret;
                            }
                        }
                    }
                }
            }
        }

        return null; //if no results, detect it as no location found
    }

    //convert an RSSI value to a distance weight
    private static double readjust(int val) {
        // Weights grow as the reading falls: -40 gives about 1.3427 and -60 about 13.187.
        if(val>-35) {
            return 0;
        }
        double ret = 0;
        // val is at most -35 here, so val<-34 holds and this branch covers -56 through -35; -57
        // and below take the steeper line.
        if(val<-34 && val>-57) {
            ret = -0.2542*val-8.8253;
        } else {
            ret = (-1.7466*val)-91.609;
        }
        return ret;
    }

    /**
     * Applies the same two lines as readjust but maps readings above -35 to 1. The result is
     * returned at the last element, so an empty input skips the loop and returns null.
     */
    private static ArrayList<Double> readjustGroup(ArrayList<Integer> arr) {
        ArrayList<Double> newArr = new ArrayList<>();
        for(int i=0; i<arr.size(); i++) {
            int val = arr.get(i);
            if(val>-35) {
                newArr.add(1.);
            } else if(val<-34 && val>-57) {
                newArr.add( -0.2542*val-8.8253);
            } else {
                newArr.add((-1.7466*val)-91.609);
            }
            if(i == arr.size()-1) {
                Log.d("trilateration",newArr.toString());
                return newArr;
            }
        }
        return null;
    }

    /**
     * Builds every ordering of num's first three values by inserting each value at every position
     * of the orderings built so far. For num starting a, b, c, the result is [c,b,a], [b,c,a],
     * [b,a,c], [c,a,b], [a,c,b], [a,b,c].
     */
    public static ArrayList<ArrayList<Integer>> permute(ArrayList<Integer> num) {
        ArrayList<ArrayList<Integer>> result = new ArrayList<>();

        //start from an empty list
        result.add(new ArrayList<Integer>());

        // num needs at least three entries; with fewer, num.get(i) throws
        // IndexOutOfBoundsException. Entries past the third are ignored.
        int len=3; //only the first 3 members are permuted

        for (int i = 0; i < len; i++) {
            //list of list in current iteration of the array num
            ArrayList<ArrayList<Integer>> current = new ArrayList<>();

            for (ArrayList<Integer> l : result) {
                // # of locations to insert is largest index + 1
                for (int j = 0; j < l.size()+1; j++) {
                    // + add num[i] to different locations
                    Log.d("permute",""+l.size());
                    // l is changed in place and restored by the remove below, so only the copy
                    // temp keeps the inserted value.
                    l.add(j, num.get(i));

                    ArrayList<Integer> temp = new ArrayList<>(l);
                    current.add(temp);
                    Log.d("permute",temp.toString());

                    //  - remove num[i] add
                    l.remove(j);
                }
            }

            result = new ArrayList<>(current);
            // After the third pass, every list has exactly three elements, so nothing is removed,
            // and the method returns the six orderings when j reaches the last index.
            if(i==2) {
                //remove combos without 3 elements
                for(int j=0; j<result.size(); j++) {
                    if(result.get(j).size()!=3){
                        result.remove(j);

                    }
                    if(j==result.size()-1) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    //factor to scale the radiuses by so that the circles intersect
    private static double intersectAdjust(ArrayList<Integer> perm, ArrayList<Integer> x, ArrayList<Integer> y, ArrayList<Double> r) {
        // Checks the pairs (p0,p1) and (p1,p2), then the wrap pair (p2,p0), and returns while i is
        // 2. adjust stays -1, returned as 1, when no pair triggers; otherwise it ends as one more
        // than a ratio d1 taken from the pairs.
        double adjust = -1;
        for(int i=0; i<=3; i++) {
            if (i < 2) {
                double d = Math.sqrt((x.get(perm.get(i)) - x.get(perm.get(i + 1))) * (x.get(perm.get(i)) - x.get(perm.get(i + 1))) +
                        (y.get(perm.get(i)) - y.get(perm.get(i + 1))) * (y.get(perm.get(i)) - y.get(perm.get(i + 1))));
                // For circles that miss or touch, d1 = d / (ri + rj) is at least 1. For centers 10
                // apart with radii 2 and 3, d1 is 2 and adjust becomes 3, giving radii 6 and 9,
                // whose sum of 15 exceeds 10.
                if (r.get(perm.get(i)) + r.get(perm.get(i + 1)) <= d) {
                    //circles are too far apart
                    double differential = r.get(perm.get(i)) + r.get(perm.get(i + 1));
                    double d1 = d / differential;
                    // A ratio replaces adjust only when it exceeds the stored value, and the value
                    // stored is that ratio plus 1; a later ratio of 2.5, after adjust became 3,
                    // leaves adjust at 3.
                    if (adjust < d1) {
                        adjust = d1 + 1;
                    }
                    Log.d("trilateration", "Adjustment:" + adjust);
                }

                // When one circle lies within the other, d1 = d / |ri − rj| is at most 1. Centers
                // 2 apart with radii 10 and 3 give d1 = 2/7 ≈ 0.286 and, from -1, adjust ≈ 1.286.
                // Equal radii on one center give 0/0, a NaN ratio that never passes the
                // comparison.
                if (d <=  Math.abs(r.get(perm.get(i)) - r.get(perm.get(i + 1)))) {
                    //one circle lies inside the other
                    double d1 = d / Math.abs(r.get(perm.get(i)) - r.get(perm.get(i + 1)));
                    if (adjust < d1) {
                        adjust = d1 + 1;
                    }
                    Log.d("trilateration", "Adjustment:" + adjust);
                }
            } else {
                double d = Math.sqrt((x.get(perm.get(i)) - x.get(perm.get(0))) * (x.get(perm.get(i)) - x.get(perm.get(0))) +
                        (y.get(perm.get(i)) - y.get(perm.get(0))) * (y.get(perm.get(i)) - y.get(perm.get(0))));
                if (r.get(perm.get(i)) + r.get(perm.get(0)) <= d) {
                    //circles are too far apart
                    double differential = r.get(perm.get(i)) + r.get(perm.get(0));
                    double d1 = d / differential;
                    if (adjust < d1) {
                        adjust = d1 + 1;
                    }
                    Log.d("trilateration", "Adjustment:" + adjust);
                }

                if (d <=  Math.abs(r.get(perm.get(i)) - r.get(perm.get(0)))) {
                    //one circle lies inside the other
                    double d1 = d / Math.abs(r.get(perm.get(i)) - r.get(perm.get(0)));
                    if (adjust < d1) {
                        adjust = d1 + 1;
                    }
                    Log.d("trilateration", "Adjustment:" + adjust);
                }
                Log.d("trilateration", "Final Adjustment:" + adjust);
                // -1 is left when no pair needed scaling: the radii are then used as they are.
                return adjust == -1 ? 1 : adjust;
            }
        }
        return 1;
    }

    //checks whether every neighbouring pair of circles in the permutation intersects
    private static boolean isAllIntersect(double adj, ArrayList<Integer> perm, ArrayList<Integer> x, ArrayList<Integer> y, ArrayList<Double> r) {
        // is starts at -1, moves to 1 on a passing test only while still -1, and drops to 0 on any
        // failing test, after which it stays 0. True therefore means all six tests passed: for
        // each of the three pairs, |ri − rj|·adj < d < (ri + rj)·adj, so those circles cross at
        // two points.
        int is = -1;
        Log.d("trilateration",perm.toString());
        for(int i=0; i<perm.size(); i++) {
            if (i < perm.size()-1) {
                int m = i + 1;
                Log.d("trilateration",""+perm.toString());
                Log.d("trilateration",""+String.valueOf(perm.get(i)));
                Log.d("trilateration",""+String.valueOf(perm.get(m)));
                double d = Math.sqrt((x.get(perm.get(i)) - x.get(perm.get(m))) * (x.get(perm.get(i)) - x.get(perm.get(m))) +
                        (y.get(perm.get(i)) - y.get(perm.get(m))) * (y.get(perm.get(i)) - y.get(perm.get(m))));
                if (r.get(perm.get(i)) * adj + r.get(perm.get(m)) * adj <= d) {
                    if (is == -1 || is == 1) {
                        is = 0;
                    }
                    Log.d("trilateration", "Does this Intersect?:" + is);
                } else {
                    if (is == -1) {
                        is = 1;
                    }
                    Log.d("trilateration", "Does this Intersect?:" + is);
                }

                if (d <= Math.abs(r.get(perm.get(i)) * adj - r.get(perm.get(m)) * adj)) {
                    if (is == -1 || is == 1) {
                        is = 0;
                    }
                    Log.d("trilateration", "Does this Intersect?:" + is);
                } else {
                    if (is == -1) {
                        is = 1;
                    }
                    Log.d("trilateration", "Does this Intersect?:" + is);
                }
            } else {
                // The wrap pair (last, first) is tested here, and the result is returned after it;
                // an empty ordering skips the loop and returns false.
                if(i == perm.size()-1) {
                    double d = Math.sqrt((x.get(perm.get(i)) - x.get(perm.get(0))) * (x.get(perm.get(i)) - x.get(perm.get(0))) +
                            (y.get(perm.get(i)) - y.get(perm.get(0))) * (y.get(perm.get(i)) - y.get(perm.get(0))));
                    if (r.get(perm.get(i)) * adj + r.get(perm.get(0)) * adj <= d) {
                        if (is == -1 || is == 1) {
                            is = 0;
                        }
                        Log.d("trilateration", "Does this Intersect?:" + is);
                    } else {
                        if (is == -1) {
                            is = 1;
                        }
                        Log.d("trilateration", "Does this Intersect?:" + is);
                    }

                    if (d <= Math.abs(r.get(perm.get(i)) * adj - r.get(perm.get(0)) * adj)) {
                        if (is == -1 || is == 1) {
                            is = 0;
                        }
                        Log.d("trilateration", "Does this Intersect?:" + is);
                    } else {
                        if (is == -1) {
                            is = 1;
                        }
                        Log.d("trilateration", "Does this Intersect?:" + is);
                    }
                    Log.d("trilateration", "Does All Intersect?:" + is);
                    if(is == 1) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when a test circle of radius 20·adj around the point crosses each of the
     * three scaled observer circles at two points. It uses the same tri-state rule as
     * isAllIntersect, requiring |20 − r|·adj < dist < (20 + r)·adj for each circle. With adj 1 and
     * r1 30, a point 25 from observer 1 passes that circle, since 10 < 25 < 50, while a point 5
     * away fails.
     */
    private static boolean isPtIntersect(double adj, double xpt, double ypt, double x1, double y1, double r1, double x2, double y2, double r2, double x3, double y3, double r3, Paint paint, Canvas canvas) {
        double adjustedDistPt = 20*adj;
        Log.d("trilateration","Adjusted rad:"+adjustedDistPt);
        int isPtInt = -1;
        try {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawCircle((int) xpt, (int) ypt, (int) adjustedDistPt, paint);
            paint.setStyle(Paint.Style.FILL);
        } catch(NullPointerException e) {
            //do nothing here
        }

        double dist1 = Math.sqrt((xpt - x1) * (xpt - x1) +
                (ypt - y1) * (ypt - y1));
        if (r1*adj + adjustedDistPt <= dist1) {
            if (isPtInt == -1 || isPtInt == 1) {
                isPtInt = 0;
            }
            Log.d("trilateration", "Does 1 Intersect this Pt?:" + isPtInt);
        } else {
            if (isPtInt == -1) {
                isPtInt = 1;
            }
            Log.d("trilateration", "Does 1 Intersect this Pt?:" + isPtInt);
        }

        if (dist1 <= Math.abs(adjustedDistPt - r1*adj)) {
            if (isPtInt == -1 || isPtInt == 1) {
                isPtInt = 0;
            }
            Log.d("trilateration", "Does 1 Intersect this Pt?:" + isPtInt);
        } else {
            if (isPtInt == -1) {
                isPtInt = 1;
            }
            Log.d("trilateration", "Does 1 Intersect this Pt?:" + isPtInt);
        }


        double dist2 = Math.sqrt((xpt - x2) * (xpt - x2) +
                (ypt - y2) * (ypt - y2));
        if (r2*adj + adjustedDistPt <= dist2) {
            if (isPtInt == -1 || isPtInt == 1) {
                isPtInt = 0;
            }
            Log.d("trilateration", "Does 2 Intersect this Pt?:" + isPtInt);
        } else {
            if (isPtInt == -1) {
                isPtInt = 1;
            }
            Log.d("trilateration", "Does 2 Intersect this Pt?:" + isPtInt);
        }

        if (dist2 <= Math.abs(adjustedDistPt - r2*adj)) {
            if (isPtInt == -1 || isPtInt == 1) {
                isPtInt = 0;
            }
            Log.d("trilateration", "Does 2 Intersect this Pt?:" + isPtInt);
        } else {
            if (isPtInt == -1) {
                isPtInt = 1;
            }
            Log.d("trilateration", "Does 2 Intersect this Pt?:" + isPtInt);
        }

        double dist3 = Math.sqrt((xpt - x3) * (xpt - x3) +
                (ypt - y3) * (ypt - y3));
        if (r3*adj + adjustedDistPt <= dist3) {
            if (isPtInt == -1 || isPtInt == 1) {
                isPtInt = 0;
            }
            Log.d("trilateration", "Does 3 Intersect this Pt?:" + isPtInt);
        } else if (isPtInt == -1) {
            isPtInt = 1;
        }
        Log.d("trilateration", "Does 3 Intersect this Pt?:" + isPtInt);

        if (dist3 <= Math.abs(adjustedDistPt - r3*adj)) {
            if (isPtInt == -1 || isPtInt == 1) {
                isPtInt = 0;
            }
            Log.d("trilateration", "Does 3 Intersect this Pt?:" + isPtInt);
        } else {
            if (isPtInt == -1) {
                isPtInt = 1;
            }
            Log.d("trilateration", "Does 3 Intersect this Pt?:" + isPtInt);
        }

        Log.d("trilateration","Does All Intersect this Pt?:"+isPtInt);


        if(isPtInt == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the name at the index of the largest value in rArr, the first such index on ties; for
     * negative readings, that is the reading nearest zero. obsArr must be at least as long as
     * rArr, and an empty rArr makes Collections.max throw NoSuchElementException.
     */
    private static String getClosestObserver(ArrayList<String> obsArr, ArrayList<Integer> rArr) {
        int maxR = Collections.max(rArr);
        int pos = rArr.indexOf(maxR);
        String closeMac = obsArr.get(pos);
        return closeMac;
    }

    /**
     * True only when both coordinates differ, so two points sharing an x or a y count as not
     * different.
     */
    private static boolean allDiffCoords(int x1, int y1, int x2, int y2) {
        if(x1 != x2 && y1 != y2) {
            return true;
        }
        return false;
    }
}

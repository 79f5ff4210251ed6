/*
 * Draws small ARGB icons in software and wraps them as MIDP images, plus a cached solid-colour
 * strip that is tiled onto a Graphics. Each create*Icon method fills an int array with transparent
 * black, then draws outlines with Bresenham lines, midpoint circles and arcs made of short chords.
 * It fills the closed regions with scanline flood fills, optionally blurs hard edges with
 * antiAlias, and passes the array to Image.createRGBImage. The flood fills copy each span from the
 * static rowBuffer, which only the two *Buffered wrappers allocate and then clear, so fills go
 * through those wrappers. The mirrored flag is read by createProtractorIcon and
 * createDefaultAngleImage; setColor must run before paintStrip.
 */
package locatioNet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AngleIcons {
  
  /**
   * Read by createDefaultAngleImage to pick 180 or -180 degrees, and by createProtractorIcon to
   * pick which arm gets the exit arrow, the direction of its arcs and the side of the base plate.
   */
  public static boolean mirrored = false;
  
  //row template copied into the pixels by the flood fills
  private static int rowBuffer[];
  
  //arcsine by series expansion
  private static double asin(double x) {
    // Sums 30 terms of one of three series; x outside [-1, 1] takes a square root of a negative
    // number and returns NaN. At x = 1 every term but the first has a factor ((1-x)/2)^n = 0, and
    // that first term is multiplied by sqrt(0), so the result is exactly PI/2.
    double result = 0;
    // Near zero this is the plain Maclaurin series, sum of (1/2)_n x^(2n+1) / ((2n+1) n!); at |x|
    // = 0.5 each term shrinks by about x^2 = 0.25, so 30 terms are plenty.
    if (Math.abs(x)<=0.5) { //Maclaurin series expansion (|x| <= 1/2):
      for (int n = 0; n < 30; n++) {
        double risingFactorial = risingFactorial(0.5,n);
        double pOw=1;
        for (int i = 0; i < 2*n+1; i++) {
          pOw*=x;
        }
        double fAC = factorial(n);
        double series_term = risingFactorial*pOw/(2*n+1)/fAC;
        result += series_term;
      }
    } else
    if (x>0.5) {
      // For x > 0.5 the series is taken in (1-x)/2, which stays small near 1. The sum times
      // sqrt(2(1-x)) is arccos(x), and subtracting it from PI/2 gives arcsine.
      for (int n = 0; n < 30; n++) {
        double risingFactorial = risingFactorial(0.5,n);
        double niAproximation = 1;
        for (int i = 0; i < n; i++) {
          niAproximation*=(1-x)/2;
        }
        double fd = factorial(n);
        double series_term = risingFactorial*niAproximation/(2*n+1)/fd;
        result += series_term;
      }
      result = Math.PI/2-result*(Math.sqrt(2)*Math.sqrt(1-x));
    } else {
      // Mirror of the branch above: the sum in (x+1)/2, times sqrt(2(x+1)), is arccos(-x), and
      // arcsine(x) = arccos(-x) - PI/2.
      for (int n = 0; n < 30; n++) {
        double risingFactorial = risingFactorial(0.5,n);
        double niAproximation = 1;
        for (int i = 0; i < n; i++) {
          niAproximation*=(x+1)/2;
        }
        double fd = factorial(n);
        double series_term = risingFactorial*niAproximation/(2*n+1)/fd;
        result += series_term;
      }     
      result = result*(Math.sqrt(2)*Math.sqrt(x+1))-Math.PI/2;
    }
    return result;
  }
  
  /**
   * Pochhammer product n(n+1)...(n+k-1) with k = risingFactor; k = 0 gives 1, and (0.5, 3) gives
   * 0.5*1.5*2.5 = 1.875.
   */
  private static double risingFactorial(double n, int risingFactor) {
    double risingFactorialResult = 1;
    for (int k = 0; k < risingFactor; k++) {
      risingFactorialResult *= (n+k); //rising factor
    }
    return risingFactorialResult;
  }
  
  /**
   * Kept in double so the 30-term series above does not overflow an int; N of 0 or 1 returns 1.
   */
  private static double factorial(int N) {
    double subfactorial=1;
    for (int ii=2;ii<=N;ii++) subfactorial*=ii;
    return subfactorial;
  }
  
  private static final int abs(int a) {
    return (a>0)?a:-a;
  }
  
  /**
   * Writes row-major at px + py*w and silently drops points off the canvas, which is what lets
   * lines, circles and arcs run past the icon edge.
   */
  private static final void setPixel(int pixels[], int px, int py, int w, int h, int col) {
    if ((px<0)||(px>=w)||(py<0)||(py>=h)) return;
    pixels[px+py*w]=col;
  }
  
  /**
   * Packs the channels by shifting and adding, so each value must already be in 0..255 or it
   * spills into the neighbouring channel.
   */
  private static final void setPixelArgb(int pixels[], int px, int py, int w, int h, int a, int r, int g, int b) {
    if ((px<0)||(px>=w)||(py<0)||(py>=h)) return;
    pixels[px+py*w]=(a<<24)+(r<<16)+(g<<8)+b;
  }
  
  /**
   * Off-canvas reads return -1, which is the same int as an opaque white pixel 0xffffffff.
   */
  private static final int getPixel(int pixels[],int px, int py, int w, int h) {
    if ((px<0)||(px>=w)||(py<0)||(py>=h)) return -1;
    return pixels[px+py*w];
  }
  
  /**
   * Fills by doubling: after writing index 0 it copies the filled prefix onto the next block of
   * equal size. For length 10 the filled prefix grows 1, 2, 4, 8, and the final copy adds the
   * remaining 2. A length-1 array makes a zero-length final copy; an empty array fails on the
   * first store.
   */
  protected static final void fill(int[] array, int pixel) {
    array[0] = pixel;
    int i = 1;
    for (; (i + i) < array.length ; i *= 2) {
      System.arraycopy(array, 0, array, i, i);
    }
    System.arraycopy(array, 0, array, i, array.length - i);
  }
  
  /**
   * Boundary fill: here fillColor is the border that stops the scan, and rowBuffer (filled with
   * bColour by floodFillBuffered) is the paint. The span between the two border pixels is painted
   * first. Then each pixel above and below that is neither border nor paint seeds a recursive
   * call, so painted pixels are never revisited. Recursion depth grows with the number of spans.
   */
  private static void floodFill(int pixels[], int w, int h, int x, int y, int bColour, int fillColor) {
    int x0=x;
    // If the start pixel is itself the border, x0 and x1 both stay at x, the copy length is -1 and
    // arraycopy throws.
    while ((x0>0)&&(pixels[y*w+x0]!=fillColor)) { x0--; }
    int x1=x;
    while ((x1<w)&&(pixels[y*w+x1]!=fillColor)) { x1++; }
    System.arraycopy(rowBuffer,0,pixels,y*w+x0+1,x1-x0-1);
    for (int lx=x0+1;lx<x1;lx++) {
      if ((y-1>=0)&&(pixels[(y-1)*w+lx]!=fillColor)&&(pixels[(y-1)*w+lx]!=bColour)) floodFill(pixels, w, h, lx, y-1, bColour, fillColor);
      if ((y+1<h)&&(pixels[(y+1)*w+lx]!=fillColor)&&(pixels[(y+1)*w+lx]!=bColour)) floodFill(pixels, w, h, lx, y+1, bColour, fillColor);
    }
  }
  
  /**
   * Match fill: replaces the connected run of oldColor with the rowBuffer colour. The copy starts
   * at x0, so the pixel that stopped the left scan is overwritten as well; neighbour seeds start
   * at x0+1 so that pixel is not used as a seed. The bounds check lets callers pass a seed found
   * off the canvas.
   */
  private static void floodFillMatch(int pixels[], int w, int h, int x, int y, int bColour, int oldColor) {
    if ((y<0)||(x<0)||(y>=h)||(x>=w)) return;
    int x0=x;
    while ((x0>0)&&(pixels[y*w+x0]==oldColor)) { x0--; }
    int x1=x;
    while ((x1<w)&&(pixels[y*w+x1]==oldColor)) { x1++; }
    System.arraycopy(rowBuffer,0,pixels,y*w+x0,x1-x0);
    for (int lx=x0+1;lx<x1;lx++) {
      if ((y-1>=0)&&(pixels[(y-1)*w+lx]==oldColor)&&(pixels[(y-1)*w+lx]!=bColour)) floodFillMatch(pixels, w, h, lx, y-1, bColour, oldColor);
      if ((y+1<h)&&(pixels[(y+1)*w+lx]==oldColor)&&(pixels[(y+1)*w+lx]!=bColour)) floodFillMatch(pixels, w, h, lx, y+1, bColour, oldColor);
    }
  }
  
  /**
   * rowBuffer must hold one full row of the paint colour before the recursive fill starts, because
   * every span is copied from it; it is released afterwards so the buffer is not kept between
   * icons.
   */
  private static void floodFillMatchBuffered(int pixels[], int w, int h, int x, int y, int bColour, int oldColor) {
    rowBuffer = new int[w];
    fill(rowBuffer,bColour);
    floodFillMatch(pixels, w, h, x, y, bColour, oldColor);
    rowBuffer = null;
  }
  
  private static void floodFillBuffered(int pixels[], int w, int h, int x, int y, int bColour, int fillColor) {
    rowBuffer = new int[w];
    fill(rowBuffer,bColour);
    floodFill(pixels, w, h, x, y, bColour, fillColor);
    rowBuffer = null;
  }
  
  /**
   * Finds the bounding box of pixels whose RGB differs from col (alpha ignored) and copies that
   * box into a fresh canvas filled with col, centred. A value of 0 in minX or minY also means
   * "unset", so content in row 0 or column 0 does not hold the minimum. Example: w = 20, box x
   * 3..10 gives centerX = (20-7)/2 = 6 and shift -3, so the box lands on 6..13 with 6 free columns
   * on each side.
   */
  private static int[] recenterContent(int pixels[], int w, int h, int col) {
    int temp[] = new int[w*h];
    int minY = 0, minX=0, maxY=0, maxX=0;
    fill(temp,col);
    for (int j=0;j<h;j++) {
      for (int i=0;i<w;i++) {
        int c = getPixel(pixels,i,j,w,h);
        if ((c&0x00ffffff)!=col) {
          if ((j<minY)||(minY==0)) minY=j;
          if ((i<minX)||(minX==0)) minX=i;
          if (j>maxY) maxY=j;
          if (i>maxX) maxX=i;
        }
      }
    }
    int centerX = (w+(minX-maxX))/2;
    int centerY = (h+(minY-maxY))/2;
    int boundsCenteredX = minX-centerX;
    int boundsCenteredY = minY-centerY;
    for (int j=minY;j<=maxY;j++) {
      for (int i=minX;i<=maxX;i++) {
        int color = pixels[j*w+i];
        temp[(j-boundsCenteredY)*w+(i-boundsCenteredX)] = color;
      }
    }
    return temp;
  }
  
  /**
   * Returns a new array. Edge rows and columns are copied as-is; an interior pixel that lies
   * inside a straight horizontal or vertical run is also kept. At a corner, where two adjacent
   * neighbours share a colour other than the centre's, the pixel becomes 66% centre plus 34% that
   * neighbour per channel, keeping the centre's alpha. Example: red 255 beside 0 gives (255*66 +
   * 0)/100 = 168.
   */
  private static int[] antiAlias(int pixels[], int w, int h) {
    int r=0,g=0,b=0;
    int temp[] = new int[w*h];
    for (int j=0;j<h;j++) {
      if ((j==0)||(j==h-1)) {
        for (int i=0;i<w;i++) {
          temp[j*w+i]=pixels[j*w+i];
        }
        continue;
      }
      for (int i=0;i<w;i++) {
        if ((i==0)||(i==w-1)) {
          temp[j*w+i]=pixels[j*w+i];
          continue;
        }
        int center = pixels[j*w+i];
        int top = pixels[(j-1)*w+i];
        int bottom = pixels[(j+1)*w+i];
        int left = pixels[j*w+i-1];
        int right = pixels[j*w+i+1];
        int centerColor = center&0x00ffffff;
        int topColor = top&0x00ffffff;
        int leftColor = left&0x00ffffff;
        int bottomColor = bottom&0x00ffffff;
        int rightColor = right&0x00ffffff;
        
        if (((topColor==centerColor)&&(bottomColor==centerColor))
        ||((leftColor==centerColor)&&(rightColor==centerColor))) {
          temp[j*w+i] = pixels[j*w+i];
          continue;
        }
        if ((topColor==leftColor)&&(topColor!=centerColor)) {
          r=((center>>16)&0xff)*66+((top>>16)&0xff)*34;
          g=((center>>8)&0xff)*66+((top>>8)&0xff)*34;
          b=((center)&0xff)*66+((top)&0xff)*34;
        } else if ((leftColor==bottomColor)&&(leftColor!=centerColor)) {
          r=((center>>16)&0xff)*66+((left>>16)&0xff)*34;
          g=((center>>8)&0xff)*66+((left>>8)&0xff)*34;
          b=((center)&0xff)*66+((left)&0xff)*34;
        } else if ((bottomColor==rightColor)&&(bottomColor!=centerColor)) {
          r=((center>>16)&0xff)*66+((bottom>>16)&0xff)*34;
          g=((center>>8)&0xff)*66+((bottom>>8)&0xff)*34;
          b=((center)&0xff)*66+((bottom)&0xff)*34;
        } else if ((rightColor==topColor)&&(rightColor!=centerColor)) {
          r=((center>>16)&0xff)*66+((right>>16)&0xff)*34;
          g=((center>>8)&0xff)*66+((right>>8)&0xff)*34;
          b=((center)&0xff)*66+((right)&0xff)*34;
        }
        int a=(center>>24)&0xff;
        setPixelArgb(temp,i,j,w,h,a,r/100,g/100,b/100);
      }
    }
    return temp;
  }
  
  /**
   * Static fields initialise in textual order, so stripHeight is set before the strip buffer is
   * sized; both read BaseScreen.screenWidth once, when this class is initialised. The strip buffer
   * is the only array that setColor fills; the drawing methods use their own pixels parameter.
   */
  private static int stripHeight = BaseScreen.screenWidth/10;
  private static int[] pixels = new int[BaseScreen.screenWidth*stripHeight];
  private static int color = 0xff000000;
  private static Image stripImage;
  
  /**
   * Integer Bresenham line; both endpoints are plotted and the result is always true. Trace (0,0)
   * to (4,2): deltax 4, deltay 2, and the plotted points are (0,0), (1,1), (2,1), (3,2), (4,2),
   * with y stepping whenever 2*error reaches 4.
   */
  private static boolean drawLine(int pixels[], int w, int h, int X1, int Y1, int X2, int Y2, int color) {
    
    boolean steep = Math.abs(Y2 - Y1) > Math.abs(X2 - X1);
    // Swapping axes for steep lines makes the loop run along the longer axis, so the line has no
    // gaps; the plotting call swaps back.
    if (steep) {
      int swap = X1;
      X1 = Y1;
      Y1 = swap;
      
      swap = X2;
      X2 = Y2;
      Y2 = swap;
    }
    // Ordering the endpoints makes x only increase; ystep then handles a falling y.
    if (X1 > X2) {
      int swap = X1;
      X1 = X2;
      X2 = swap;
      
      swap = Y1;
      Y1 = Y2;
      Y2 = swap;
    }
    
    int deltax = X2 - X1;
    int deltay = AngleIcons.abs(Y2 - Y1);
    int error = 0;
    int ystep;
    int y = Y1;
    if (Y1 < Y2) ystep = 1; else ystep = -1;
    for (int x = X1; x <= X2; x++) {
      if (steep) setPixel(pixels,y,x,w,h,color);
      else setPixel(pixels,x,y,w,h,color);
      error += deltay;
      if ((2 * error) >= deltax) {
        y += ystep;
        error -= deltax;
      }
    }
    return true;
    
  }
  
  //x, y = the center of the circle; circleX, circleY = the current point of the octant
  private static final void plotSymmetricCirclePoints(int pixels[], int w, int h, int x, int y, int circleX, int circleY, int col) {
    // Plots only the distinct mirror images of an octant point: 4 points on the axes or diagonal,
    // 8 in between, and none once circleX passes circleY. The octant borders are therefore not
    // drawn twice.
    if (circleX==0) {
      setPixel(pixels,x,y+circleY,w,h,col);
      setPixel(pixels,x,y-circleY,w,h,col);
      setPixel(pixels,x+circleY,y,w,h,col);
      setPixel(pixels,x-circleY,y,w,h,col);
    } else if (circleX==circleY) {
      setPixel(pixels,x+circleX,y+circleY,w,h,col);
      setPixel(pixels,x-circleX,y+circleY,w,h,col);
      setPixel(pixels,x+circleX,y-circleY,w,h,col);
      setPixel(pixels,x-circleX,y-circleY,w,h,col);
    } else if (circleX<circleY) {
      setPixel(pixels,x+circleX,y+circleY,w,h,col);
      setPixel(pixels,x-circleX,y+circleY,w,h,col);
      setPixel(pixels,x+circleX,y-circleY,w,h,col);
      setPixel(pixels,x-circleX,y-circleY,w,h,col);
      setPixel(pixels,x+circleY,y+circleX,w,h,col);
      setPixel(pixels,x-circleY,y+circleX,w,h,col);
      setPixel(pixels,x+circleY,y-circleX,w,h,col);
      setPixel(pixels,x-circleY,y-circleX,w,h,col);
    }
  }
  
  
  /**
   * Midpoint circle starting at (0, r). Java integer division truncates, so r = 5 starts with d =
   * -15/4 = -3, and the loop plots (0,5), (1,5), (2,4), (3,4) before x passes y.
   */
  private static void drawCircle(int pixels[], int w, int h, int px, int py, int r, int col) {
    
    int y,x;
    
    x=0;
    y=r;
    
    int d=(5-4*r)/4;
    
    plotSymmetricCirclePoints(pixels, w, h, px,py,x,y,col);
    while (x<y) {
      ++x;
      if (d<0)
      d+=2*x+1;
      else
      d+=2*(x-(--y))+1;
      plotSymmetricCirclePoints(pixels, w, h, px,py,x,y,col);
    }
    
  }
  
  /**
   * Approximates the arc with chords every 0.02 radians, measured from the +x axis. Because screen
   * y grows downward, increasing angles turn clockwise on screen. The start point computed below
   * is replaced after the first pass and never drawn from, because first skips the first chord.
   */
  private static void drawArc(int pixels[], int w, int h, int cX, int cY, double angleStart, double angleEnd, int r, int col) {
    double angleInc = 0.02d;
    
    double px = cX-(((angleEnd-angleStart>0)?1:0)*(r+0.5d));
    double py = cY-(((angleEnd-angleStart<0)?1:0)*(r+0.5d));
    
    double nextX, nextY;
    boolean first = true;
    
    // Adding 2*PI before the modulo folds angles from -2*PI upward into [0, 2*PI). Lowering the
    // start by 2*PI when it exceeds the end keeps the sweep going forward: start -PI/2 and end 0
    // become 3*PI/2 and 0, then -PI/2 to 0.
    angleStart=(angleStart+2*Math.PI)%(2*Math.PI);
    angleEnd=(angleEnd+2*Math.PI)%(2*Math.PI);
    if (angleStart>angleEnd) angleStart-=2*Math.PI;
    for (double a=angleStart; a<=angleEnd+angleInc; a+=angleInc) {
      // The overshoot is clamped to the exact end, so the last chord ends on angleEnd; lowering
      // angleEnd by 1 then fails the loop test after this pass.
      if (a>angleEnd) {
        a=angleEnd;
        angleEnd-=1; //ends the loop after this last step
      }
      nextX = cX+(Math.cos(a)*r);
      nextY = cY+(Math.sin(a)*r);
      
      if (!first) {
        drawLine(pixels, w, h, (int)px, (int)py, (int)nextX, (int)nextY, col);
      }
      
      first=false;
      px = nextX;
      py = nextY;
    }
  }
  
  /**
   * Outlines the four corners in order, then seeds a match fill at the midpoint of the p0-p2
   * diagonal, replacing the colour found there with fillColor. A fillColor of -1 skips the fill.
   */
  private static void drawQuad(int pixels[], int w, int h, int x0, int y0,int x1,int y1,int x2,int y2,int x3,int y3, int col, int fillColor) {
    drawLine(pixels, w, h, x0,y0,x1,y1,col);
    drawLine(pixels, w, h, x1,y1,x2,y2,col);
    drawLine(pixels, w, h, x2,y2,x3,y3,col);
    drawLine(pixels, w, h, x3,y3,x0,y0,col);
    if (fillColor!=-1) {
      int px = x0+(x2-x0)/2;
      int py = y0+(y2-y0)/2;
      int fillColorI = getPixel(pixels,px,py,w,h);
      floodFillMatchBuffered(pixels, w, h, px, py, fillColor, fillColorI);
    }
  }
  
  /**
   * angle is in degrees and its sign picks the horizontal side through directionMul; callers pass
   * length as the bracket width and headLength as about 1.25 times that. Draws a vertical stem up
   * from (x, y), a head line, and two arcs offset sideways by headLength. Positive angles sweep
   * from -PI to angle-PI, negative ones from angle to 0.
   */
  private static void drawArrow(int pixels[], int w, int h, int x, int y, int angle, int length, int headLength, int col) {
    double ang = Math.toRadians(Math.abs(angle));
    double ldx = Math.cos(ang);
    double ldy = Math.sin(ang);
    
    double adx = Math.cos(Math.toRadians(angle));
    double ady = Math.sin(Math.toRadians(angle));
    
    int direction = (angle>0)?1:((angle==0)?0:-1);
    int directionMul = (direction==-1)?-1:1;
    
    drawArc(pixels, w, h,  x+directionMul*headLength, y,
    (direction==-1)?Math.toRadians(angle):-Math.PI,
    (direction==-1)?0:Math.toRadians(angle)-Math.PI,
    headLength-length,col);
    
    // length/2 is integer division before the scale: length 7 gives 3*|sin|.
    int stemLength = (int)(length/2*Math.abs(ldy));
    int p1X = (int)(x + directionMul*headLength*(1-ldx));
    int p1Y = (int)(y - headLength*ldy);
    
    //arrow vert stem
    drawLine(pixels, w, h, x,y,x,y-stemLength,col);
    //arrow head
    drawLine(pixels, w, h, (int)(p1X-directionMul*stemLength*ldy),(int)(p1Y+stemLength*ldx),p1X,p1Y,col);
    // With angle 0, ady and stemLength are both 0, the quotient is NaN, and the int cast gives 0;
    // createAngleIcon never calls this with angle 0.
    int arcOffset = (int)(directionMul*stemLength*(1+adx)/ady);
    //arrow arc
    drawArc(pixels, w, h, x+directionMul*(headLength-arcOffset),y-stemLength,
    (direction==-1)?Math.toRadians(angle):-Math.PI,
    (direction==-1)?0:Math.toRadians(angle)-Math.PI,
    headLength-arcOffset,col);
  }
  
  /**
   * Three lines form a U that is open at y: down by bracketLength, across by
   * direction*bracketDepth, and back up. direction is +1 or -1; 0 collapses the U to a line.
   */
  private static void drawBracket(int pixels[], int w, int h, int x, int y, int bracketDepth, int bracketLength, int direction, int col) {
    drawLine(pixels, w, h, x,y,x,y+bracketLength,col);
    drawLine(pixels, w, h, x,y+bracketLength,x+direction*bracketDepth,y+bracketLength,col);
    drawLine(pixels, w, h, x+direction*bracketDepth,y+bracketLength,x+direction*bracketDepth,y,col); //bracketEnd
  }
  
  /**
   * Builds a block arrow from base p1 toward p4 at the given angle in degrees; p2 and p3 are the
   * base and end moved sideways by width. Wings p7 and p6 reach out by (halfArrow-length)/2 along
   * the direction and meet at tip p5. With rel 2 and length 10, halfArrow is 20 and each wing
   * reaches 5 pixels. With connect, the base line p1-p4 closes the outline and the inside is
   * painted bColor, stopping at col.
   */
  private static void drawArrowLine(int pixels[], int w, int h, int x, int y, int length, int width, int angle, boolean connect, double rel, int col, int bColor, int fillColor) {
    double ang = Math.toRadians(Math.abs(angle));
    double ldx = Math.cos(ang);
    double ldy = Math.sin(ang);
    
    int direction = (angle>0)?1:((angle==0)?0:-1);
    int directionMul = (direction==-1)?-1:1;
    
    int p1X = x;
    int p1Y = y;
    
    int p4X = (int)(p1X + directionMul*length*ldx);
    int p4Y = (int)(p1Y + length*ldy);
    
    int p2X = (int)(p1X + directionMul*width*ldy+0.5d);
    int p2Y = (int)(p1Y - width*ldx+0.5d);
    
    int p3X = (int)(p4X + directionMul*width*ldy+0.5d);
    int p3Y = (int)(p4Y - width*ldx+0.5d);
    
    int halfArrow = (int)(length*rel);
    // halfArrow is rounded up to an even number so that halfArrow/2 below has no remainder.
    if (halfArrow%2==1) halfArrow++;
    
    if (connect) drawLine(pixels, w, h, p1X, p1Y, p4X, p4Y, col);
    drawLine(pixels, w, h, p1X, p1Y, p2X, p2Y, col);
    drawLine(pixels, w, h, p4X, p4Y, p3X, p3Y, col);
    
    int p7X = (int)(p2X - directionMul*((halfArrow-length)/2)*ldx+0.5d);
    int p7Y = (int)(p2Y - (halfArrow-length)/2*ldy+0.5d);
    
    int p6X = (int)(p3X + directionMul*((halfArrow-length)/2)*ldx+0.5d);
    int p6Y = (int)(p3Y + (halfArrow-length)/2*ldy+0.5d);
    
    
    int p5X = (int)(p6X + directionMul*halfArrow*(ldy-ldx)/2+0.5d);
    int p5Y = (int)(p6Y - halfArrow*(ldy+ldx)/2+0.5d);
    
    drawLine(pixels, w, h, p7X, p7Y, p2X,p2Y,col);
    drawLine(pixels, w, h, p6X, p6Y, p3X,p3Y,col);
    
    drawLine(pixels, w, h, p7X, p7Y, p5X,p5Y,col);
    drawLine(pixels, w, h, p6X, p6Y, p5X,p5Y,col);
    
    int fillX = (int)(p1X + directionMul*length/2*ldx+length/2*ldy);
    int fillY = (int)(p1Y + length/2*(ldy-ldx));
    if (connect) floodFillBuffered(pixels, w, h, fillX, fillY, bColor, col);
  }
  
  /**
   * alpha is shifted into the top byte, so it must be 0..255; strokes are dark red and the pivot
   * fill orange. The icon uses a square of side minR = min(width, height) - 2, centred by offX and
   * offY. The steps are: bracket, curved arrow, block arrow, orange fill inside the bracket,
   * recentring on transparent black, and optional anti-aliasing.
   */
  public static final Image createAngleIcon(int width, int height, int angle, int alpha, boolean antiAlias) {
    int strokeColor = (alpha<<24)+0x550000;
    int pivotColor = (alpha<<24)+0xff6600;
    double ang = Math.toRadians(Math.abs(angle));
    double ldx = Math.cos(ang);
    double ldy = Math.sin(ang);
    int minLen = Math.min(width,height);
    int minR = minLen-2;
    int offX = (width-minR)/2;
    int offY = (height-minR)/2;
    int p = minR*5/100;
    int pixels[] = new int[width*height];
    // Background is transparent black, which is also the colour that recenterContent treats as
    // empty space.
    fill(pixels, 0);
    double cosA = 0;
    int direction = (angle>0)?1:((angle==0)?0:-1);
    int directionMul = (direction==-1)?-1:1;
    // Example minR = 48: top = 14 (already even), top2 = 19, p = 2, and headHeight below =
    // (int)17.5 = 17.
    int top = (int)(minR*0.3);
    int top2 = (int)(minR*0.4);
    if (top%2==1) top++;
    int startX = offX;
    int startY = (angle==0)?offY+p+top:offY+minR-top2-p;
    
    int xOff = 0;
    int ang2 = Math.abs(angle);
    // The sideways offset of the arrow depends on the band of |angle|: 10%, 15% or 25% of minR. 0
    // and anything above 180 keep 0.
    if (ang2>0&&ang2<=30) xOff = (minR/10);
    else if (ang2>30&&ang2<=60) xOff = (minR*15)/100;
    else if (ang2>60&&ang2<=90) xOff = (minR*25)/100;
    else if (ang2>90&&ang2<=90+30) xOff = (minR*15)/100;
    else if (ang2>90+30&&ang2<=90+60) xOff = (minR*15)/100;
    else if (ang2>90+60&&ang2<=90+90) xOff = (minR/10);
    
    int headHeight=(int)(top*1.25);
    switch (direction) {
      // An angle of 0 draws a taller bracket centred horizontally; otherwise the bracket starts 5%
      // in from the left (positive) or right (negative) edge, pushed inward by xOff*|cos|.
      case 0: //straight
        top2 = (int)(minR*0.5);
        startX = offX+(minR-top)/2;
        break;
      case 1:
        startX = (int)(offX+minR*0.05+xOff*Math.abs(ldx));
        break;
      case -1:
        startX = (int)(offX+minR*0.95-xOff*Math.abs(ldx));
        break;
      default:
        break;
    }
    drawBracket(pixels, width, height, startX, startY, top, top2, directionMul, strokeColor);
    if (angle!=0) drawArrow(pixels, width, height, startX, startY, angle, top, headHeight, strokeColor);
    
    // connect is false, so the block arrow stays open and is not filled here; rel 2/1.2 is about
    // 1.67.
    drawArrowLine(pixels, width, height, (int)(startX+directionMul*headHeight*(1-ldx)),(int)(startY-headHeight*ldy),top,xOff,angle,false,2/1.2d, strokeColor, pivotColor, pivotColor);
    // The seed sits in the middle of the U, top/2 across and top2/2 down; the orange fill stops at
    // the stroke colour.
    floodFillBuffered(pixels, width, height, startX+directionMul*top/2, startY+top2/2, pivotColor, strokeColor);
    int[] trimmed = recenterContent(pixels,width,height,0);
    if (antiAlias) trimmed = antiAlias(trimmed, width, height);
    // The true flag makes createRGBImage honour the alpha byte, so the black background stays
    // transparent.
    return Image.createRGBImage(trimmed,width, height, true);
  }
  
  /**
   * r is the number of arms after the base arm and must not exceed A.length, since A[i-1] is read
   * for i = 1..r; A is in degrees. l picks the arm that gets the exit arrow. A ring of radius dR
   * and dR-ht is drawn and filled. Each arm then runs outward at angle a, where 0 points up, PI/2
   * right and PI down, because x uses sin(a) and y uses -cos(a).
   */
  public static final Image createProtractorIcon(int width, int height, int r, int l, int[] A, int alpha, boolean antiAlias) {
    int strokeColor = (alpha<<24)+0x55;
    int pivotColor = (alpha<<24)+0xff6600;
    
    int minLen = Math.min(width,height);
    int minR = minLen-2;
    int offX = (width-minR)/2;
    int offY = (height-minR)/2;
    int pixels[] = new int[width*height];
    fill(pixels, 0);
    int bW = 0;
    int lastX=0,lastY=0;
    int firstX=0,firstY=0;
    // Arm width as a percentage of minR shrinks as arms are added; r of 0, 1 or above 5 gets 20,
    // and icons up to 50 pixels use three quarters of it.
    if (r==2) bW=30;
    else   if (r==3) bW=27;
    else   if (r>3&&r<=5) bW=25;
    else   bW=20;
    if (minR<=50) bW=(3*bW)/4;
    int ht=minR*bW/100;
    int htINNER = (ht*3)/5;
    
    int px=offX+(minR)/2;
    int py=offY+(minR)/2;
    int dR=(minR*35)/100;
    
    // xOff is the half-angle whose chord is ht wide at radius dR: dR*sin(xOff) = ht/2. Example
    // minR = 48, r = 3: bW = 20, ht = 9, htINNER = 5, dR = 16, xOff = asin(4.5/16), about 0.285
    // radians.
    double xOff = AngleIcons.asin(((double)ht/2)/(double)dR);
    drawCircle(pixels, width, height, px, py, dR, strokeColor);
    
    drawCircle(pixels, width, height, px, py, dR-ht, strokeColor);
    
    // The seed lies two thirds of dR to the right of the centre, between the two circles, so the
    // match fill paints only the ring.
    int startX=px+((dR*2)/3); //filler
    int startY=py;
    int col=getPixel(pixels,startX,startY,width,height);
    floodFillMatchBuffered(pixels, width, height, startX, startY, strokeColor,col);
    
    for (int i=0;i<=r;i++) {
      double a;
      a=(i==0?Math.PI:Math.toRadians(A[i-1]));
      double sinA = Math.sin(a);
      double cosA = Math.cos(a);
      // r1 and r2 are the two edges of the arm on the outer circle, at a-xOff and a+xOff; r3 and
      // r4 push them 1.5*ht further along the arm direction.
      int r1X = (int)(px+Math.sin(a-xOff)*dR);
      int r1Y = (int)(py-Math.cos(a-xOff)*dR);
      
      int r2X = (int)(px+Math.sin(a+xOff)*dR);
      int r2Y = (int)(py-Math.cos(a+xOff)*dR);
      
      int t2=ht*3/2;
      int r3X = (int)(r1X+t2*sinA);
      int r3Y = (int)(r1Y-t2*cosA);
      
      int r4X = (int)(r2X+t2*sinA);
      int r4Y = (int)(r2Y-t2*cosA);
      
      // ins is tan(a). Each correction below slides an end point back along the arm direction (sin
      // a, -cos a) until it lies on the edge of the square offX..offX+minR, offY..offY+minR.
      double ins = sinA/cosA;
      if (r3X<offX) { //left edge
        r3Y-=(int)((offX-r3X)/ins);
        r3X=offX;
      }
      if (r3Y<offY) { //top edge
        r3X-=(int)((offY-r3Y)*ins);
        r3Y=offY;
      }
      if (r3X>offX+minR) { //right edge
        r3Y+=(int)((r3X-(offX+minR))/ins);
        r3X=offX+minR;
      }
      if (r3Y>offY+minR) { //bottom edge
        r3X+=(int)((r3Y-(offY+minR))*ins);
        r3Y=offY+minR;
      }
      
      if (r4X<offX) { //left edge
        r4Y-=(int)((offX-r4X)/ins);
        r4X=offX;
      }
      if (r4Y<offY) { //top edge
        r4X-=(int)((offY-r4Y)*ins);
        r4Y=offY;
      }
      if (r4X>offX+minR) { //right edge
        r4Y+=(int)((r4X-(offX+minR))/ins);
        r4X=offX+minR;
      }
      if (r4Y>offY+minR) { //bottom edge
        r4X+=(int)((r4Y-(offY+minR))*ins);
        r4Y=offY+minR;
      }
      
      // Integer division happens before the double conversion: ht 9 and htINNER 5 give 2.
      double AngXOffset = (ht-htINNER)/2;
      boolean first = (i==0);
      // Without mirroring arm l is the exit arm; mirrored counts from the other end, r-l+1. With l
      // = 0 and no mirroring, the base arm itself is the exit arm.
      boolean exit = mirrored?(i==(r-l)+1):(i==l);
      drawLine(pixels, width, height, r1X, r1Y, r3X, r3Y, strokeColor);
      drawLine(pixels, width, height, r2X, r2Y, r4X, r4Y, strokeColor);
      drawLine(pixels, width, height, r3X, r3Y, r4X, r4Y, strokeColor);
      
      // The seed is half of r1-r2 plus half of r1-r3 from r1, which puts it inside the arm's
      // quadrilateral.
      int fillX=r1X+(r2X-r1X)/2+(r3X-r1X)/2;
      int fillY=r1Y+(r2Y-r1Y)/2+(r3Y-r1Y)/2;
      col=getPixel(pixels,fillX,fillY,width,height);
      floodFillMatchBuffered(pixels, width, height, fillX, fillY, strokeColor, col);
      
      //protractor arm arrow
      if (exit) {
        System.out.println("Exit. a="+a);
        // Two orange arcs, at the inner and outer radius of an inner band, join the exit arm to
        // the top of the ring. mirrored swaps which end is fixed at PI/2.
        drawArc(pixels, width, height, px, py, mirrored?Math.PI/2-xOff:(a-Math.PI/2), mirrored?(a-Math.PI/2):Math.PI/2+xOff, (int)(dR-AngXOffset-htINNER), pivotColor);
        drawArc(pixels, width, height, px, py, mirrored?Math.PI/2:(a-Math.PI/2), mirrored?(a-Math.PI/2):Math.PI/2, (int)(dR-AngXOffset), pivotColor);
        
        int sX=px+(int)((dR-AngXOffset-htINNER)*Math.sin(a));
        int sY=py-(int)((dR-AngXOffset-htINNER)*Math.cos(a));
        
        // eX, eY is r1 moved inward by htINNER+AngXOffset and sideways by AngXOffset, rotated by
        // the arm angle; the block arrow and the line back to sX, sY start there.
        int eX = (int)(r1X+cosA*AngXOffset-sinA*(htINNER+AngXOffset));
        int eY = (int)(r1Y+sinA*AngXOffset+cosA*(htINNER+AngXOffset));
        drawArrowLine(pixels, width, height, eX, eY, (int)(ht-AngXOffset*2), (int)(htINNER+Math.abs(Math.cos(a))*10+(a==0?0:5)),(int)Math.toDegrees(a),true,2d, pivotColor,pivotColor,pivotColor);
        drawLine(pixels, width, height, eX, eY, sX, sY, pivotColor);
      }
      
      //plate
      if (first) {
        // Only the base arm (a = PI) draws the plate: a bracket below the ring and a line up to
        // the arm base on the inner radius. Its fill point is kept for the side fill after the
        // loop.
        int armBaseX = px+(mirrored?1:-1)*(int)((dR-AngXOffset-htINNER)*Math.sin(xOff));
        int armBaseY = py+(int)((dR-AngXOffset-htINNER)*Math.cos(xOff));
        
        firstX=(int)(r2X-cosA*AngXOffset-sinA*(htINNER+AngXOffset));
        firstY=(int)(r2Y-sinA*AngXOffset+cosA*(htINNER+AngXOffset));
        
        drawBracket(pixels, width, height, firstX, firstY, htINNER, r4Y-firstY, 1, pivotColor);
        
        drawLine(pixels, width, height, mirrored?(firstX+htINNER):firstX, firstY, armBaseX, armBaseY, pivotColor);
        
        lastX=fillX;
        lastY=fillY;
      }
    }
    
    //fill side
    floodFillMatchBuffered(pixels, width, height, lastX, lastY, pivotColor,getPixel(pixels,lastX,lastY,width,height));
    // The second side fill is seeded one pixel outside the plate bracket on its open side and two
    // rows above its inner depth.
    int aX=(mirrored?firstX-1:(firstX+htINNER)+1);
    int aY=firstY+htINNER-2;
    floodFillMatchBuffered(pixels, width, height, aX, aY, pivotColor,getPixel(pixels,aX,aY,width,height));
    
    if (antiAlias) pixels = antiAlias(pixels, width, height);
    return Image.createRGBImage(pixels,width, height, true);
  }
  
  /**
   * Only the sign of angle is used; 0 counts as negative. Draws a blue shape from a centre point,
   * two 45-degree arms and two vertical legs, and fills it from 2 pixels below the centre. It then
   * adds an orange-filled bent arrow drawn in the stroke colour.
   */
  public static final Image createEquilateralIcon(int width, int height, int angle, int alpha, boolean antiAlias) {
    int strokeColor=(alpha<<24)+0x550000;
    int fillColor=(alpha<<24)+0xff6600;
    int lineColor=(alpha<<24)+0x55;
    int s=Math.min(width,height)-2;
    int xOff = (width-s)/2;
    int yOff = (height-s)/2;
    int pixels[] = new int[width*height];
    fill(pixels, 0);
    
    int direction = (angle>0)?1:-1;
    
    double cosB = Math.sqrt(3)/2;
    
    // b3 is forced odd: s = 48 gives b1 = 12 and b3 = 13, while s = 46 gives b1 = 11 and b3 = 11.
    int b1=s/4; //equilateral->equal sides
    int b2=b1;
    int b3=b1+(b1+1)%2; //odd length
    
    int centerX=xOff+s/2;
    int centerY=yOff+s/2;
    int legRightX=centerX+b3/2;
    // cosB is sqrt(3)/2, so the leg tops sit b3*sqrt(3)/2 below the centre, the height of an
    // equilateral triangle of side b3 with its apex at the centre.
    int legRightY=(int)(centerY+b3*cosB);
    int armRightLowX=xOff+s;
    int armRightLowY=legRightY-(xOff+s-legRightX);
    int armRightHighX=xOff+s;
    int armRightHighY=centerY-(xOff+s-centerX);
    int legLeftX=centerX-b3/2;
    int legLeftY=(int)(centerY+b3*cosB);
    int armLeftLowX=xOff;
    int armLeftLowY=legRightY-(xOff+s-legRightX);
    int armLeftHighX=xOff;
    int armLeftHighY=centerY-(xOff+s-centerX);
    
    // The arm ends meet the square's sides along 45-degree lines: each end moves up by as much as
    // it moves across.
    drawLine(pixels, width, height, legRightX, legRightY, armRightLowX, armRightLowY, lineColor);
    drawLine(pixels, width, height, centerX, centerY, armRightHighX, armRightHighY, lineColor);
    drawLine(pixels, width, height, armRightLowX, armRightLowY, armRightHighX, armRightHighY, lineColor);
    
    drawLine(pixels, width, height, legLeftX, legLeftY, armLeftLowX, armLeftLowY, lineColor);
    drawLine(pixels, width, height, centerX, centerY, armLeftHighX, armLeftHighY, lineColor);
    drawLine(pixels, width, height, armLeftLowX, armLeftLowY, armLeftHighX, armLeftHighY, lineColor);
    
    drawLine(pixels, width, height, legRightX, legRightY, legRightX, yOff+s, lineColor);
    drawLine(pixels, width, height, legLeftX, legLeftY, legLeftX, yOff+s, lineColor);
    drawLine(pixels, width, height, legLeftX, yOff+s, legRightX, yOff+s, lineColor);
    
    int fillStartX=centerX;
    int fillStartY=centerY+2;
    floodFillMatchBuffered(pixels, width, height, fillStartX, fillStartY, lineColor, getPixel(pixels,fillStartX,fillStartY, width, height));
    
    // inset is 0 for icons smaller than 50 pixels, so the arrow then touches the filled shape's
    // edges.
    int inset = (int)Math.floor(s/50d);
    int stemX = centerX-direction*(b3/2-inset);
    int stemEndX = stemX+direction*(b3-inset*2);
    int stemEndY = legLeftY-inset;
    int triX = (int)(stemEndX-direction*(b3-inset*2)*Math.sqrt(2)/2);
    int triY = (int)(stemEndY-(b3-inset*3)*Math.sqrt(2)/2);
    int cornerY = Math.abs(triX-stemX)+triY;
    int baseX = stemX;
    int baseY = yOff+s-inset;
    int baseEndX = stemX+direction*(b3-inset*2);
    int baseEndY = yOff+s-inset;
    drawArrowLine(pixels, width, height, triX,triY,b3-inset*2, s/3, direction*45,false,2d, strokeColor, fillColor, fillColor);
    drawLine(pixels, width, height, stemX, cornerY, triX, triY, strokeColor);
    drawLine(pixels, width, height, stemX, cornerY, baseX, baseY, strokeColor);
    drawLine(pixels, width, height, baseX, baseY, baseEndX, baseEndY, strokeColor);
    drawLine(pixels, width, height, baseEndX, baseEndY, stemEndX, stemEndY, strokeColor);
    // The orange paint stops at the stroke colour, so the arrow outline above must be closed
    // before this fill.
    floodFillBuffered(pixels, width, height, triX+direction*(b3/2-inset), triY, fillColor, strokeColor);
    
    if (antiAlias) pixels = antiAlias(pixels, width, height);
    return Image.createRGBImage(pixels,width, height, true);
  }
  
  /**
   * Returns null for angle 0, before anything is drawn. Otherwise it draws a filled bar a quarter
   * of s wide on the left side (right side for negative angles) and a filled 45-degree ramp
   * leaving it. It then adds an orange-filled bracket and arrow in the stroke colour.
   */
  public static final Image createRampIcon(int width, int height, int angle, int alpha, boolean antiAlias) {
    int strokeColor=(alpha<<24)+0x550000;
    int fillColor=(alpha<<24)+0xff6600;
    int lineColor=(alpha<<24)+0x55;
    int pixels[] = new int[width*height];
    fill(pixels, 0);
    
    int minDim=Math.min(width,height)-2;
    int s=minDim;
    int xOff = (width-s)/2;
    int yOff = (height-s)/2;
    
    if (angle==0) return null;
    int direction = (angle>0)?1:-1;
    int directionMul = direction;
    double cosA = 0;
    
    int b1=s/4;
    
    int x1=xOff;
    if (direction==-1) x1+=s;
    int y1=yOff;
    int x2=x1+directionMul*b1;
    int y2=yOff;
    int x3=x2;
    int y3=yOff+s;
    int x4=x1;
    int y4=yOff+s;
    
    drawQuad(pixels, width, height, x1,y1,x2,y2,x3,y3,x4,y4, lineColor, lineColor);
    
    int p1X = x1+directionMul*b1;
    int p1Y = yOff+((s-b1)/2);
    
    int p2X = (int)(p1X + direction*1.0*s);
    int p2Y = (int)(p1Y - 1.0*s);
    // The ramp edges run at exactly 45 degrees, so the integer slope is -direction. Example s =
    // 48, yOff = 1: p1Y = 19 and p2Y = -29, so the top clip moves p2X back by 30 and sets p2Y = 1,
    // an 18-pixel rise over an 18-pixel run.
    if (p2Y<yOff) { //top edge
      p2X+=(yOff-p2Y)/((p2Y-p1Y)/(p2X-p1X));
      p2Y=yOff;
    } else if (p2X>xOff+s) { //right edge
      p2Y-=(xOff+s-p2X)*((p2Y-p1Y)/(p2X-p1X));
      p2X=xOff+s;
    }
    
    int p3X = x1+directionMul*b1;
    int p3Y = (int)(p1Y + b1*1.0*3.0/2.0);
    
    int p4X = (int)(p3X + direction*1.0*s);
    int p4Y = (int)(p3Y - 1.0*s);
    if (p4Y<yOff) { //top edge
      p4X+=(yOff-p4Y)/((p4Y-p3Y)/(p4X-p3X));
      p4Y=yOff;
    }
    if (p4X>xOff+s) { //right edge
      p4Y+=(xOff+s-p4X)*((p4Y-p3Y)/(p4X-p3X));
      p4X=xOff+s;
    } else if (p4X<xOff) { //left edge
      p4Y+=(xOff-p4X)*((p4Y-p3Y)/(p4X-p3X));
      p4X=xOff;
    }
    
    drawLine(pixels, width, height, p1X,p1Y,p2X,p2Y, lineColor);
    drawLine(pixels, width, height, p3X,p3Y,p4X,p4Y, lineColor);
    drawLine(pixels, width, height, p2X,p2Y,p4X,p4Y, lineColor);
    
    // The seed is 3 pixels into the ramp from its lower-left corner at p1, so the match fill
    // paints only the ramp.
    int px=p1X+direction*3;
    int py=p1Y+3;
    int fillColorI=getPixel(pixels,px,py,width, height);
    floodFillMatchBuffered(pixels, width, height,px, py, lineColor,  fillColorI);
    
    int inset = (int)Math.floor(s/50d);
    
    // The bracket starts inset pixels in from the bar edge, at the ramp's lower edge, and reaches
    // down to the bottom of the square.
    int x5=x1+directionMul*inset;
    int y5=p3Y-inset;
    int sideA = b1-inset*2;
    drawBracket(pixels,width, height, x5, y5, sideA, yOff+s-p3Y, directionMul, strokeColor);
    
    int endChevronX=x5+(sideA)*directionMul;
    int endChevronY=y5;
    int chevronLength = b1-inset*2;
    double cosB=Math.sqrt(2)/2;
    int x6=(int)(endChevronX-directionMul*chevronLength*cosB+0.5d);
    int y6=(int)(endChevronY-chevronLength*cosB+0.0d);
    int y6Chevron=endChevronY-Math.abs(x6-(x1+directionMul*inset));
    
    drawLine(pixels, width, height, x1+directionMul*inset,endChevronY,x1+directionMul*inset,y6Chevron,strokeColor);
    drawLine(pixels, width, height, x1+directionMul*inset,y6Chevron,x6,y6,strokeColor);
    drawArrowLine(pixels, width, height, x6,y6,chevronLength,s/2,45*directionMul, false, 2d, strokeColor, fillColor, fillColor);
    int fillX=endChevronX-directionMul*sideA/2;
    int fillY=endChevronY;
    // The seed is the middle of the bracket's open top; the orange paint stops at the stroke
    // colour.
    floodFillBuffered(pixels,width, height,  fillX,fillY, fillColor, strokeColor);
    
    if (antiAlias) pixels = antiAlias(pixels, width, height);
    return Image.createRGBImage(pixels,width, height, true);
  }
  /**
   * The image wrappers below all use full alpha 0xff and anti-aliasing.
   */
  public static final Image createAngleImage(int width, int height, int angle) {
    return createAngleIcon(width,height,angle,0xff,true);
  }
  public static final Image createDefaultAngleImage(int width, int height) {
    return createAngleIcon(width,height,mirrored?180:-180,0xff,true);
  }
  /**
   * Angles start at 180 and step down by 360/(numberOfAngles+1), using integer division. Negative
   * values wrap into 0..360: 3 angles give 90, 0 and 270.
   */
  public static final Image createMultiAngleImage(int width, int height, int numberOfAngles, int currentAngleIndex) {
    int angles[] = new int[numberOfAngles];
    int a = 180;
    for (int i=0;i<numberOfAngles;i++) {
      a-=360/(numberOfAngles+1);
      if (a>360) {
        a-=360;
      } else if (a<0) {
        a+=360;
      }
      angles[i] = a;
    }
    return createProtractorIcon(width, height, numberOfAngles, currentAngleIndex, angles, 0xff, true);
  }
  public static final Image createEquilateralImage(int width, int height, int angle) {
    return createEquilateralIcon(width,height,angle,0xff,true);
  }
  public static final Image createRampImage(int width, int height, int angle) {
    return createRampIcon(width,height,angle,0xff,true);
  }
  /**
   * Rebuilds the strip image only when the colour changes or it is not built yet. paintStrip needs setColor to have been
   * called once first; until then stripImage is null.
   */
  public static final void setColor(int argb) {
    if ((argb!=color)||(stripImage==null)) {
      fill(pixels,argb);
      stripImage = Image.createRGBImage(pixels, BaseScreen.screenWidth, stripHeight, true);
      color = argb;
    }
  }
  /**
   * Tiles stripImage down from y every stripHeight; the clip cuts the last tile at y+h. Anchor 0
   * is treated as TOP|LEFT. Afterwards the clip is reset to the whole screen, so any clip the
   * caller had set is lost.
   */
  public static final void paintStrip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x,y,w,h);
    for (int i=y;i<(y+h);i+=stripHeight) {
       g.drawImage(stripImage,x,i,0);
    }
    g.setClip(0,0,BaseScreen.screenWidth, BaseScreen.screenHeight);
  }
}

/*
 * Collects candidate route legs measured against one base point and picks the best-graded leg for
 * a stored azimuth. reset clears the legs and sets the azimuth and base. addEntry builds each leg
 * from two points against that base and tracks the smallest distToDriver seen. bestEntry grades
 * every leg using that minimum, so all legs must be added before bestEntry is asked.
 */
package unnamed;

import java.util.Vector;

public final class CandidateRouteList {
   private double azimuth;
   private GeoPoint baseEntry;
   private double minCost;
   private Vector entries;

   public CandidateRouteList() {
      this.azimuth = -1.0D;
      this.baseEntry = new GeoPoint();
      // Starts at Double.MAX_VALUE so that the first leg with a finite distance becomes the
      // minimum.
      this.minCost = 1.7976931348623157E308D;
      this.entries = new Vector();
   }

   public final void reset(double azimuth, GeoPoint base) {
      this.minCost = 1.7976931348623157E308D;
      this.entries.removeAllElements();
      this.azimuth = azimuth;
      this.baseEntry.set(base);
   }

   public final void addEntry(GeoPoint pt1, GeoPoint pt2, int idx) {
      RouteLeg leg;
      (leg = new RouteLeg(idx)).update(pt1, pt2, this.baseEntry);
      this.entries.addElement(leg);
      if(leg.distToDriver <= this.minCost) {
         this.minCost = leg.distToDriver;
      }

   }

   /**
    * Scans in insertion order and returns the length of the first leg whose index equals id, or
    * -1.0 when none matches.
    */
   public final double costForId(int id) {
      int cnt = this.entries.size();

      for(int i = 0; i < cnt; ++i) {
         RouteLeg leg = (RouteLeg)this.entries.elementAt(i);
         if(leg != null && leg.index == id) {
            return leg.length;
         }
      }

      return -1.0D;
   }

   /**
    * Because the comparison is >=, a later leg with an equal grade replaces an earlier one. An
    * empty list returns null.
    */
   public final RouteLeg bestEntry() {
      double best = -1.0D;
      int cnt = this.entries.size();
      RouteLeg entry = null;

      for(int i = 0; i < cnt; ++i) {
         RouteLeg leg;
         double grade;
         if((leg = (RouteLeg)this.entries.elementAt(i)) != null && (grade = leg.computeGrade(this.azimuth, this.minCost)) >= best) {
            best = grade;
            entry = leg;
         }
      }

      return entry;
   }

   public final String toString() {
      StringBuffer buf = new StringBuffer();
      int cnt = this.entries.size();

      for(int i = 0; i < cnt; ++i) {
         RouteLeg leg;
         if((leg = (RouteLeg)this.entries.elementAt(i)) != null) {
            buf.append(leg.toString()).append("\n");
         }
      }

      return buf.toString();
   }
}

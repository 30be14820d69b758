package com.selreto.inference;

/**
 * Counters kept per node, used to order candidate nodes.
 */
final class ParentCounter {

// natural logs of 0..100
private static  final double[] logTable={  Double.NEGATIVE_INFINITY, 0.0, 0.6931471805599453, 1.0986122886681098,
        1.3862943611198906, 1.6094379124341003, 1.791759469228055, 1.9459101490553132, 2.0794415416798357,
        2.1972245773362196, 2.302585092994046, 2.3978952727983707, 2.4849066497880004, 2.5649493574615367,
        2.6390573296152584, 2.70805020110221, 2.772588722239781, 2.833213344056216, 2.8903717578961645,
        2.9444389791664403, 2.995732273553991, 3.044522437723423, 3.091042453358316, 3.1354942159291497,
        3.1780538303479458, 3.2188758248682006, 3.258096538021482, 3.295836866004329, 3.332204510175204,
        3.367295829986474, 3.4011973816621555, 3.4339872044851463, 3.4657359027997265, 3.4965075614664802,
        3.5263605246161616, 3.5553480614894135, 3.58351893845611, 3.6109179126442243, 3.6375861597263857,
        3.6635616461296463, 3.6888794541139363, 3.713572066704308, 3.7376696182833684, 3.7612001156935624,
        3.784189633918261, 3.8066624897703196, 3.828641396489095, 3.8501476017100584, 3.871201010907891,
        3.8918202981106265, 3.912023005428146, 3.9318256327243257, 3.9512437185814275, 3.970291913552122,
        3.9889840465642745, 4.007333185232471, 4.02535169073515, 4.04305126783455, 4.060443010546419,
        4.07753744390572, 4.0943445622221, 4.110873864173311, 4.127134385045092, 4.143134726391533,
        4.1588830833596715, 4.174387269895637, 4.189654742026425, 4.204692619390966, 4.219507705176107,
        4.23410650459726, 4.248495242049359, 4.2626798770413155, 4.276666119016055, 4.290459441148391,
        4.30406509320417, 4.31748811353631, 4.330733340286331, 4.343805421853684, 4.356708826689592,
        4.3694478524670215, 4.382026634673881, 4.394449154672439, 4.406719247264253, 4.418840607796598,
        4.430816798843313, 4.442651256490317, 4.454347296253507, 4.465908118654584, 4.477336814478207,
        4.48863636973214, 4.499809670330265, 4.51085950651685, 4.5217885770490405, 4.532599493153256,
        4.543294782270004, 4.553876891600541, 4.564348191467836, 4.574710978503383, 4.584967478670572,
        4.59511985013459, 4.605170185988092};
/**
 * The table has 101 entries for 0 to 100, so values up to 100 are looked up and larger ones use
 * Math.log. Values must not be negative.
 */
private static  final int logTableSize=100;

private static  final double Log1024=Math.log(1024);


    /** The index of the node **/
    private int index;

    /** The number of values added **/
    private int count =0;

    /** The sum of the added values **/
    private double sum =0.0;

    /** The sum of the logs of the added values **/
    private double logSum =0.0;

    private int order;

    private boolean fixed;

    private boolean flagged;

    // notified with the index whenever the counter changes
    private ItemCallback<Integer> listener;

    /**
     * Orders by lower order, then unfixed before fixed, then unflagged before flagged when both
     * are fixed, then zero count first, then lower sum, then lower log sum. Returns 0 only if all
     * of these tie.
     */
    public static int compare(ParentCounter a, ParentCounter b){

        int aa = a.order;
        int bb = b.order;

        // lowest order first
        int orderCompare = aa<bb ? -1 : aa==bb ? 0 : 1;

        if(orderCompare!=0){
            return orderCompare;
        }

        // unfixed before fixed

        if(!a.fixed && b.fixed){
            return -1;
        }else if (a.fixed && !b.fixed){
            return 1;
        }

        // The flag only separates two fixed counters; for unfixed ones it plays no part.
        if(a.fixed && b.fixed){

            // unflagged before flagged

            if(!a.flagged && b.flagged){
                return -1;
            }else if(a.flagged && !b.flagged){
                return 1;
            }

        }

        // zero count before non-zero count

        if(a.count == 0 && b.count > 0){
            return -1;
        }else if(a.count > 0 && b.count == 0){
            return 1;
        }

        // lowest sum first

        int sumCompare = Double.compare(a.sum,b.sum);
        if(sumCompare!=0){
            return sumCompare;
        }

        // if still the same, then use the log sum

        return Double.compare(a.logSum,b.logSum);

    }

    /**
     * Count, sum and log sum start at zero, flagged starts false and no listener is set.
     */
    public ParentCounter(int index, int order, boolean fixed){
        this.index = index;
        this.order = order;
        this.fixed = fixed;
    }

    /**
     * The index of the node
     */
    public final int getIndex(){
        return index;
    }

    /**
     * Returns true if the node is fixed
     */
    public final boolean isFixed(){
        return fixed;
    }
    /**
     * Marks the node as unfixed
     */
    public final void unfix(boolean causeCallback){

        // if not fixed, then no-op
        if(!fixed){
            return;
        }

        // The listener, if set, is told only when the counter really changes from fixed to
        // unfixed.
        fixed = false;

        if(listener!=null){
            listener.accept(index);
        }

    }

    /**
     * Nothing shown clears the flag, so once flagged a counter stays flagged.
     */
    public final void flag(boolean causeCallback){

        // if already flagged then no-op
        if(flagged){
            return;
        }

        flagged = true;

        if(listener!=null){
            listener.accept(index);
        }

    }

    /**
     * Sets the listener
     */
    public final void setListener(ItemCallback<Integer> listener){
        this.listener = listener;
    }

    /**
     * Adds the natural log of the value, e.g. 4 adds about 1.386 from the table and 200 adds
     * Math.log(200), about 5.298.
     */
    public final void addLogValue(int value){

        if(value> logTableSize){
            this.logSum+= Math.log(value);
        }else{
            this.logSum+= logTable[value];
        }

        if(listener!=null){
            listener.accept(index);
        }

    }

    public final void removeLogValue(int value){

        if(value > logTableSize){
            this.logSum -= Math.log(value);
        }else{
            this.logSum -= logTable[value];
        }

        // Every logged value is at least one, so the true log sum is never negative. The -0.5
        // margin allows for rounding drift from repeated add and remove pairs.
        if(this.logSum < -0.5){
            throw new IllegalStateException("Value cannot be less than one.");
        }

        if(listener!=null){
            listener.accept(index);
        }

    }

    /**
     * Increments the count and adds the value to the sum.
     */
    public final void add(double value){

        // Each add needs a later remove with the same value to keep count and sum consistent.
        count++;
        sum+=value;

        if(listener!=null){
            listener.accept(index);
        }
    }

    /**
     * Decrements the count and subtracts the value from the sum.
     */
    public final void remove(double value){

        count--;
        sum-=value;

        // The checks run after the fields have changed, so after a throw the counter keeps the
        // decremented values.
        if(count<0){
            throw new IllegalStateException("Value cannot be negative.");
        }

        // Same -0.5 margin for rounding drift as in removeLogValue.
        if(sum<-0.5){
            throw new IllegalStateException("Value cannot be negative");
        }

        if(listener!=null){
            listener.accept(index);
        }

    }

    /**
     * The number of values added
     */
    public final int getCount(){
        return count;
    }

}

/*
 * Plain data holder for an id and eight Integer values. It has a public no-argument constructor
 * and a getter and setter for each field, the shape that bean-style object mappers need, plus a
 * constructor that sets every field at once.
 */
package solvelor.meureservatrio;

class Trails {
    String id;
    /**
     * The fields are boxed Integers, so each may be null; neither constructor gives any of them a
     * default.
     */
    Integer grease;
    Integer dc;
    Integer tube;
    Integer reservoir;
    Integer fossa;
    Integer cisterna;
    Integer calha;
    Integer water;

    public Integer getWater() {
        return water;
    }

    public void setWater(Integer water) {
        this.water = water;
    }

    public Integer getCalha() {
        return calha;
    }

    public void setCalha(Integer calha) {
        this.calha = calha;
    }

    public Trails(){}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getGrease() {
        return grease;
    }

    public void setGrease(Integer grease) {
        this.grease = grease;
    }

    public Integer getFossa() {
        return fossa;
    }

    public void setFossa(Integer fossa) {
        this.fossa = fossa;
    }

    public Integer getReservoir() {
        return reservoir;
    }

    public void setReservoir(Integer reservoir) {
        this.reservoir = reservoir;
    }

    public Integer getDc() {
        return dc;
    }

    public void setDc(Integer dc) {
        this.dc = dc;
    }

    public Integer getTube() {
        return tube;
    }

    public void setTube(Integer tube) {
        this.tube = tube;
    }

    public Integer getCisterna() {
        return cisterna;
    }

    public void setCisterna(Integer cisterna) {
        this.cisterna = cisterna;
    }

    /**
     * Arguments are assigned in declaration order: id, grease, dc, tube, reservoir, fossa,
     * cisterna, calha, water.
     */
    public Trails(String id, Integer grease, Integer dc, Integer tube, Integer reservoir, Integer fossa, Integer cisterna,Integer calha,Integer water) {
        this.id = id;
        this.grease = grease;
        this.dc = dc;
        this.tube = tube;
        this.reservoir = reservoir;
        this.fossa = fossa;
        this.cisterna = cisterna;
        this.calha = calha;
        this.water = water;
    }
}

/*
 * Plain holder of public fields: a number, a name and three int values.
 */
package spiegel1.bummerlzaehler;

public class SpiDat {
    public int Nr;
    public String Name;
    public int Img;
    public int UIimg;
    public int UItx;
}

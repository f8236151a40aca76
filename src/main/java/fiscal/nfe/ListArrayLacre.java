/*
 * Holds a mutable list of ListLacre entries built from strings, plus an int id that can only be
 * set through the constructor.
 */
package fiscal.nfe;

import java.util.ArrayList;

public class ListArrayLacre {

    private ArrayList<ListLacre> listLacre = new ArrayList<>();
    private int id;

    public ListArrayLacre() {
    }

    public ListArrayLacre(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Removes the head element as many times as the starting size, which leaves the list empty.
     */
    public void removerTudo(){
        int x= listLacre.size();
        for (int i = 0; i < x; i++) {
            listLacre.remove(0);
        }
    }
    
    public void addLacre(String lacre) {
        listLacre.add(new ListLacre(lacre));
    }

    public void removeLacre(int i) {
        listLacre.remove(i);
    }

    /**
     * Returns the field itself, so changes made by the caller change this object's list.
     */
    public ArrayList<ListLacre> getListLacre() {
        return listLacre;
    }

    public void setListLacre(ArrayList<ListLacre> listLacre) {
        this.listLacre = listLacre;
    }

}

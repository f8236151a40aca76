/*
 * Advertisement settings inside the free-version configuration, bound by Jackson: a list of file
 * strings, empty until set, plus an integer tempo.
 */
package administrativo.versaogratuita.model;

import java.util.ArrayList;
import java.util.List;

public class PropagandaGratuita {
    private List<String> arquivo = new ArrayList<>();
    private int tempo;

    public List<String> getArquivo() { return arquivo; }
    public void setArquivo(List<String> arquivo) { this.arquivo = arquivo; }
    public int getTempo() { return tempo; }
    public void setTempo(int tempo) { this.tempo = tempo; }
}

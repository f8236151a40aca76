/*
 * Passes loading, deletion and validation straight to SpedGeradosDAO, and saves a text to a file
 * picked in a JavaFX save dialog.
 */
package financeiro.sped.service;

import financeiro.sped.dao.SpedGeradosDAO;
import financeiro.sped.model.SpedGeradoModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Window;

public class SpedGeradosService {

    private final SpedGeradosDAO dao = new SpedGeradosDAO();

    public List<SpedGeradoModel> carregar() throws SQLException {
        return dao.carregar();
    }

    public void excluir(int id) throws SQLException {
        dao.excluir(id);
    }

    public void validar(int id) throws SQLException {
        dao.validar(id);
    }

    /**
     * Returns false when the dialog is cancelled and true once written; write failures propagate
     * as IOException.
     */
    public boolean exportarArquivo(Window owner, String texto) throws IOException {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Salvar");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TEXT FILES", "*.txt", "*.text"));
        File destino = chooser.showSaveDialog(owner);
        if (destino == null) {
            return false;
        }
        // The .txt suffix is appended to whatever name was chosen, so picking report.txt writes
        // report.txt.txt.
        destino = new File(destino.getAbsolutePath() + ".txt");
        try (PrintWriter writer = new PrintWriter(new FileWriter(destino, false))) {
            // A null text becomes an empty line, and the false flag replaces any existing content.
            writer.println(texto == null ? "" : texto);
        }
        return true;
    }
}

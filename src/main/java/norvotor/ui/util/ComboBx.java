/*
 * Fills JavaFX combo boxes for address and salesperson fields. Sources are a fixed list of the 27
 * UF codes, municipalities read from inf_ibge for the chosen UF, and salespeople read from
 * tbl_funcionario. Each loader opens its own ConexaoBD connection, prints SQL errors to standard
 * error instead of throwing, and ends by calling Metodos.transferenciaFocus on the boxes it
 * filled. carregarEstados preselects the UF and municipality stored by configurarEmitente, so that
 * call must come first for the defaults to appear.
 */
package norvotor.ui.util;

import norvotor.ui.util.model.VendedorModel;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

public class ComboBx {
    /**
     * Static, so every screen that calls carregarEstados shares these issuer defaults until
     * configurarEmitente is called again.
     */
    private static String ufEmitente;
    private static String municipioEmitente;

    public static void configurarEmitente(String uf, String municipio) {
        ufEmitente = uf;
        municipioEmitente = municipio;
    }

    public static void carregarEstados(ComboBox<String> campoUf, ComboBox<String> campoMunicipio) {

        // addAll appends, so calling carregarEstados twice on the same box duplicates the codes.
        campoUf.getItems().addAll(
                "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO",
                "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI",
                "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"
        );

        if (ufEmitente != null && !ufEmitente.isBlank()) {
            campoUf.setValue(ufEmitente);
        }

        // Loads municipalities for the selected UF and selects the first one. A configured issuer
        // municipality then overrides that choice, and a JavaFX ComboBox accepts a value even when
        // it is absent from its items.
        carregarMunicipio(campoUf, campoMunicipio);

        if (municipioEmitente != null && !municipioEmitente.isBlank()) {
            campoMunicipio.setValue(municipioEmitente);
        }

        Metodos.transferenciaFocus(campoUf);
        Metodos.transferenciaFocus(campoMunicipio);
    }

    public static void carregarMunicipio(ComboBox<String> campoUf, ComboBox<String> campoMunicipio) {
        // Cleared first, so a failed or empty query leaves no names from the previous UF.
        campoMunicipio.getItems().clear();


        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?");
            // With no UF selected the parameter is null, and uf = NULL matches no row in SQL. The
            // list then stays empty and the current value is kept.
            ps.setString(1, campoUf.getValue());

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                campoMunicipio.getItems().add(rs.getString("municipio"));
            }

            // Selecting the first row ensures the box no longer shows a municipality from the
            // previous UF once rows exist.
            if (!campoMunicipio.getItems().isEmpty()) {
                campoMunicipio.setValue(campoMunicipio.getItems().get(0));
            }

        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }
    }

    public static void carregarVendedor (ComboBox<VendedorModel> campoVendedor) {

        ObservableList<VendedorModel> itens = FXCollections.observableArrayList();

        String sql = "SELECT id_funcionario, nome FROM tbl_funcionario WHERE vendedor = ? AND deletado = 0 ORDER BY nome";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {

            // Only rows whose vendedor column equals 1 are selected, and the query also requires
            // deletado = 0.
            ps.setInt(1, 1);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    VendedorModel v = new VendedorModel();
                    v.setIdVendedor(rs.getInt("id_funcionario"));
                    v.setNome(rs.getString("nome"));
                    itens.add(v);
                }
            }

        } catch (Exception e) {
            System.err.println("Erro ao carregar vendedores: " + e.getMessage());
        }

        // setItems runs even after an error, so the box then shows whatever rows were read before
        // the failure, possibly none.
        campoVendedor.setItems(itens);
        if (!itens.isEmpty()) {
            campoVendedor.getSelectionModel().selectFirst();
        }

        // The cell factory renders the popup rows and the button cell renders the closed box. Both
        // are set so that each shows getNome(), and an empty or null cell shows no text.
        campoVendedor.setCellFactory(cb -> new ListCell<>() {
            @Override
            protected void updateItem(VendedorModel item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getNome());
            }
        });

        campoVendedor.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(VendedorModel item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getNome());
            }
        });

        Metodos.transferenciaFocus(campoVendedor);
    }


    public static void carregarVendedorComNaoInformado(ComboBox<VendedorModel> campoVendedor) {
        ObservableList<VendedorModel> itens = FXCollections.observableArrayList();

        // This placeholder with id 0 always sits first, so selectFirst below always selects it,
        // and id 0 means no salesperson was chosen.
        VendedorModel padrao = new VendedorModel();
        padrao.setIdVendedor(0);
        padrao.setNome("NÃO INFORMADO");
        itens.add(padrao);

        // Unlike carregarVendedor, this query has no deletado = 0 condition, so every row with
        // vendedor = 1 is listed.
        String sql = "SELECT id_funcionario, nome FROM tbl_funcionario WHERE vendedor = ? ORDER BY nome";

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {

            ps.setInt(1, 1);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    VendedorModel v = new VendedorModel();
                    v.setIdVendedor(rs.getInt("id_funcionario"));
                    v.setNome(rs.getString("nome"));
                    itens.add(v);
                }
            }

        } catch (Exception e) {
            System.err.println("Erro ao carregar vendedores: " + e.getMessage());
        }

        campoVendedor.setItems(itens);
        campoVendedor.getSelectionModel().selectFirst();

        campoVendedor.setCellFactory(cb -> new ListCell<>() {
            @Override
            protected void updateItem(VendedorModel item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getNome());
            }
        });
        campoVendedor.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(VendedorModel item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : item.getNome());
            }
        });
        Metodos.transferenciaFocus(campoVendedor);
    }

}

/*
 * Builds the query URL for the IBPT products endpoint and turns its JSON answer into an
 * IBPTObjeto. gerarObjetoIbpt takes an NCM and asks geraUrlParaApiOlhoNoTributo for the URL, using
 * the shared token. It performs a GET through WebService and maps the response fields, returning
 * null when the service gives no product.
 */
package administrativo.apiolhoimposto;

import administrativo.AdministrativoContext;

import norvotor.ui.metodos.WebService;

import java.io.IOException;

import org.json.JSONObject;

public class ApiOlhoImposto {

    /**
     * Only the token and the NCM vary per call; CNPJ and UF are read from
     * AdministrativoContext.listDadosEmitente, which must be set before this runs.
     */
    public static String geraUrlParaApiOlhoNoTributo(String ncm, String token) {

        // The base address can be overridden with the ibpt.api.url system property; otherwise the
        // built-in default is used.
        String url = System.getProperty("ibpt.api.url", "https://apidoni.ibpt.org.br/api/v1") + "/produtos";

        // These parameters are the same for every NCM queried, so they never change which product
        // the service returns for a given NCM, CNPJ and UF.
        Integer ex = 0;
        String codigoInterno = "1";
        String descricao = "teste";
        String unidadeMedida = "UN";
        Number valor = 1;
        String gtin = "1";

        // 1. Monta a URL com os parâmetros da consulta
        StringBuilder urlSb = new StringBuilder(url)
                .append("?token=").append(token)
                .append("&cnpj=").append(AdministrativoContext.listDadosEmitente.getCnpj())
                .append("&codigo=").append(ncm)
                .append("&uf=").append(AdministrativoContext.listDadosEmitente.getUf())
                .append("&ex=").append(ex)
                .append("&codigoInterno=").append(codigoInterno)
                .append("&descricao=").append(descricao)
                .append("&unidadeMedida=").append(unidadeMedida)
                .append("&valor=").append(valor)
                .append("&gtin=").append(gtin);

        // 2. Converte o StringBuilder de volta para String
        return urlSb.toString();
    }

    public static IBPTObjeto gerarObjetoIbpt(String ncm) throws IOException {

        String url = ApiOlhoImposto.geraUrlParaApiOlhoNoTributo(ncm, AdministrativoContext.tokenDeOlhoImporsto);

        String jsonResponse = WebService.getHttpGET(url);

        JSONObject obj = new JSONObject(jsonResponse);

        // A product is built only when the body has no erro key and Descricao is present and not
        // JSON null; otherwise null is returned, which callers treat as an NCM the service does
        // not recognize. A missing field among the others makes its getter throw JSONException.
        if (!obj.has("erro") && !obj.isNull("Descricao")) {

            IBPTObjeto ibpt = new IBPTObjeto();
            // The NCM stored is the one queried, not a field of the response.
            ibpt.setNcm(ncm);

            ibpt.setVigenciaFim(obj.getString("VigenciaFim"));
            ibpt.setVigenciaInicio(obj.getString("VigenciaInicio"));
            ibpt.setFonte(obj.getString("Fonte"));
            ibpt.setChave(obj.getString("Chave"));
            ibpt.setVersao(obj.getString("Versao"));
            ibpt.setDescricao(obj.getString("Descricao"));
            ibpt.setNacinalFederal(obj.getBigDecimal("Nacional"));
            ibpt.setImportadoFederal(obj.getBigDecimal("Importado"));
            ibpt.setEstadual(obj.getBigDecimal("Estadual"));
            ibpt.setMunicipal(obj.getBigDecimal("Municipal"));
            ibpt.setEx(obj.getInt("EX"));
            ibpt.setTipo(obj.getString("Tipo"));
            return ibpt;
        } else {
            return null;
        }

    }
}

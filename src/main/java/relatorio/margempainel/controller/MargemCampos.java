/*
 * Defines the columns that the margin report's product and detail tables can show, with their
 * labels, how each value is pulled from a result row and formatted, and how a user's column choice
 * is checked and stored in Java Preferences. `ler` parses a comma-separated list for each section
 * and falls back to `padrao` when nothing usable is found. `salvar` validates the list first, then
 * writes it in that same format. `chave` builds a per-user key from a SHA-256 hex digest of a base
 * string.
 */
package relatorio.margempainel.controller;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import relatorio.consulta.ConsultasMargemLocal;

final class MargemCampos{
  enum Secao{PRODUTOS,DETALHES}
  enum Campo{CODIGO_BARRAS,CODIGO_PRODUTO,PRODUTO,CARACTERISTICA,QUANTIDADE,CUSTO,
             FATURAMENTO,MARGEM,DATA,PEDIDO}
  private static final Locale BR=Locale.forLanguageTag("pt-BR");
  /**
   * Column order offered for products; `padrao` derives the product default from this list.
   */
  private static final List<Campo> PRODUTOS=List.of(Campo.CODIGO_BARRAS,Campo.CODIGO_PRODUTO,
                                                    Campo.PRODUTO,Campo.CARACTERISTICA,Campo.QUANTIDADE,
                                                    Campo.CUSTO,Campo.FATURAMENTO,Campo.MARGEM);
  private static final List<Campo> DETALHES=List.of(Campo.DATA,Campo.PEDIDO,Campo.QUANTIDADE,
                                                    Campo.CUSTO,Campo.FATURAMENTO,Campo.MARGEM);
  static List<Campo> campos(Secao secao){return secao==Secao.PRODUTOS?PRODUTOS:DETALHES;}
  /**
   * The product default drops only CODIGO_BARRAS, so 7 of the 8 columns are shown; the details
   * default is all six.
   */
  static List<Campo> padrao(Secao secao){
    return secao==Secao.PRODUTOS
        ?PRODUTOS.stream().filter(c->c!=Campo.CODIGO_BARRAS).toList()
        :DETALHES;}
  static String rotulo(Campo campo){
    return switch(campo){
      case CODIGO_BARRAS->"Código de barras";
      case CODIGO_PRODUTO->"Código do produto";
      case PRODUTO->"Produto";
      case CARACTERISTICA->"Característica";
      case QUANTIDADE->"Quantidade";
      case CUSTO->"Custo total";
      case FATURAMENTO->"Faturamento";
      case MARGEM->"Margem (R$)";
      case DATA->"Data";
      case PEDIDO->"Pedido";
    };}
  static Object valor(Campo campo,ConsultasMargemLocal.Item item){
    return switch(campo){
      case CODIGO_BARRAS->item.codigoBarras();
      case CODIGO_PRODUTO->item.codigoProduto();
      case PRODUTO->item.produto();
      case CARACTERISTICA->item.caracteristica();
      case QUANTIDADE->item.quantidade();
      case CUSTO->item.custo();
      case FATURAMENTO->item.faturamento();
      case MARGEM->item.margem();
      // DATA and PEDIDO land here because product rows carry no date or order id.
      default->throw new IllegalArgumentException("Campo inválido para produtos.");};}
  static Object valor(Campo campo,ConsultasMargemLocal.ItemDetalhe item){
    return switch(campo){
      case QUANTIDADE->item.quantidade();
      case CUSTO->item.custo();
      case FATURAMENTO->item.faturamento();
      case MARGEM->item.margem();
      case DATA->item.dataHora();
      case PEDIDO->item.idPedido();
      // The four product-only fields (codes, name, characteristic) reach this default and are
      // rejected.
      default->throw new IllegalArgumentException("Campo inválido para detalhes.");};}
  static String formatar(Campo campo,Object valor){
    // Missing values render as an em dash.
    if(valor==null) return"—";
    if(valor instanceof LocalDateTime data)
      return data.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
    if(valor instanceof BigDecimal numero){
      // Quantity uses plain pt-BR number format with 0 to 3 decimals, so 1234.5 becomes "1.234,5".
      // Every other BigDecimal uses pt-BR currency format.
      NumberFormat formato=campo==Campo.QUANTIDADE
          ?NumberFormat.getNumberInstance(BR)
          :NumberFormat.getCurrencyInstance(BR);
      if(campo==Campo.QUANTIDADE){
        formato.setMinimumFractionDigits(0);
        formato.setMaximumFractionDigits(3);}
      return formato.format(numero);}
    // Codes, names and order ids fall through to toString.
    return valor.toString();}
  static void validar(Secao secao,List<Campo> campos){
    Objects.requireNonNull(secao);
    // Rejects a null or empty list, any null or out-of-section field, and duplicates. Duplicates
    // are found by comparing set and list sizes, e.g. [CUSTO, CUSTO] gives 1 against 2.
    if(campos==null||campos.isEmpty()
        ||campos.stream().anyMatch(c->c==null||!campos(secao).contains(c))
        ||new HashSet<>(campos).size()!=campos.size())
      throw new IllegalArgumentException("Selecione ao menos um campo válido, sem repetições.");}
  /**
   * A null base is hashed as an empty string. The result is the 64-character hex digest followed
   * by "/usuario-" and the user number.
   */
  static String chave(String base,int usuario){
    try{
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(Objects.requireNonNullElse(base,"").getBytes(StandardCharsets.UTF_8)))
          +"/usuario-"+usuario;
    }catch(NoSuchAlgorithmException e){
      // The checked lookup failure is rethrown unchecked, so callers need no catch.
      throw new IllegalStateException(e);}}
  static List<Campo> ler(Preferences preferencias,Secao secao){
    // Without a preferences node, the section default is returned.
    if(preferencias==null) return padrao(secao);
    try{
      // LinkedHashSet keeps the stored order and silently drops repeated names.
      LinkedHashSet<Campo> selecionados=new LinkedHashSet<>();
      // A missing key yields no valid names, so the default is used.
      for(String nome:preferencias.get(secao.name(),"").split(",")){
        try{
          Campo c=Campo.valueOf(nome);
          if(campos(secao).contains(c))selecionados.add(c);
        }catch(IllegalArgumentException ignored){}}
      return selecionados.isEmpty()?padrao(secao):List.copyOf(selecionados);
    }catch(SecurityException e){
      return padrao(secao);}}
  static void salvar(Preferences preferencias,Secao secao,List<Campo> campos){
    // Validation runs first, so an invalid list is never persisted.
    validar(secao,campos);
    // An absent node is reported as SecurityException, the same type `ler` tolerates.
    if(preferencias==null)
      throw new SecurityException("Preferências indisponíveis.");
    // Stored as comma-joined enum names, e.g. "DATA,PEDIDO", exactly the format `ler` splits.
    preferencias.put(secao.name(),campos.stream()
                         .map(Enum::name).collect(Collectors.joining(",")));}
}

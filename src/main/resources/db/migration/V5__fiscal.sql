-- Fiscal: NF-e/NFC-e, notas de entrada, tributação, RTC e SPED.

CREATE TABLE inf_ibge (
    idmunicipio integer,
    iduf text,
    municipio text,
    uf text
);

CREATE TABLE sped (
    id serial PRIMARY KEY,
    arquivo_txt text,
    data_final timestamp,
    data_inicial timestamp,
    validado boolean
);

CREATE TABLE tbl_cest (
    cest text,
    ncm text
);

CREATE TABLE tbl_cfop (
    id_cfop serial PRIMARY KEY,
    cfop text,
    cfop1 text,
    cfop2 text,
    cfop3 text,
    cfop5 text,
    cfop6 text,
    cfop7 text,
    dev1 text,
    dev2 text,
    dev3 text,
    dev5 text,
    dev6 text,
    dev7 text,
    operacao text,
    status integer
);

CREATE TABLE tbl_consultapedido (
    id_consultapedido serial PRIMARY KEY,
    arquivo text,
    emissao text,
    id_pedido integer,
    nota text,
    pedido integer,
    recibo text,
    s integer,
    salvo timestamp,
    serie text,
    status integer,
    valornota numeric,
    xml text
);

CREATE TABLE tbl_contador_autorizado_xml (
    id_contador_autorizado_xml serial PRIMARY KEY,
    documento text,
    nome text,
    ordem integer
);

CREATE TABLE tbl_contigencia (
    id_pedido integer,
    status integer,
    xml text
);

CREATE TABLE tbl_deolhoimposto (
    chave text,
    codigo text,
    descricao text,
    estadual numeric,
    ex integer,
    fonte text,
    importadofederal numeric,
    municipal numeric,
    nacionalfederal numeric,
    tipo text,
    versao text,
    vigenciafim text,
    vigenciainicio text
);

CREATE TABLE tbl_gptributario (
    id_gptributario serial PRIMARY KEY,
    cofinsaliq numeric,
    cofinsaliqreais numeric,
    datahora timestamp,
    grupocofins text,
    grupoicms text,
    grupoipi text,
    grupopis text,
    icmsaliq numeric,
    icmsaliqcred numeric,
    icmsaliqinter numeric,
    icmsaliqst numeric,
    icmsmodbc integer,
    icmsmodbcst integer,
    icmsmvast numeric,
    icmsredbc numeric,
    icmsredbcst numeric,
    icmstaxaredbc numeric,
    ipialiq numeric,
    ipialiqreais numeric,
    obs text,
    pisaliq numeric,
    pisaliqreais numeric
);

CREATE TABLE tbl_manifesto (
    cnpj text,
    cvnfe text,
    emissao date,
    fantasia text,
    id_funcionario integer,
    nsu bigint,
    ok integer,
    status integer,
    vnf numeric,
    xml text
);

CREATE TABLE tbl_maquina (
    id_maquina serial PRIMARY KEY,
    id_funcionario integer,
    ip text,
    numero integer,
    numerocont integer,
    serie integer,
    seriecont integer
);

CREATE TABLE tbl_multgptributario (
    chave text,
    cofinsaliq numeric,
    cofinsaliqreais integer,
    datahora timestamp,
    grupocofins text,
    grupoicms text,
    grupoipi text,
    grupopis text,
    icmsaliq numeric,
    icmsaliqcred numeric,
    icmsaliqinter numeric,
    icmsaliqst numeric,
    icmsmodbc integer,
    icmsmodbcst integer,
    icmsmvast numeric,
    icmsredbc numeric,
    icmsredbcst numeric,
    icmstaxaredbc numeric,
    id_gptributario integer,
    id_grupo integer,
    ipialiq numeric,
    ipialiqreais numeric,
    obs text,
    pisaliq numeric,
    pisaliqreais numeric
);

CREATE TABLE tbl_nfe (
    id_nfe serial PRIMARY KEY,
    cnpj text,
    datahora timestamp,
    datahoraautorizado timestamp,
    email integer,
    id_cliente integer,
    impresso integer,
    nfe text,
    nrec text,
    numero integer,
    protocolo text,
    s integer,
    salvo timestamp DEFAULT now(),
    serie integer,
    status integer,
    tipo integer,
    valornota numeric,
    xmlenvio text
);

CREATE TABLE tbl_nfedadosnf (
    consumidorfinal integer,
    datahoracontigencia text,
    datahoraemissao text,
    datahoraentsai text,
    destinooperacao text,
    finalidadeemissao integer,
    formadeemissao text,
    formadepg text,
    id_nfe integer,
    intermediador text,
    justificativa text,
    modelo text,
    municipioocorrencia text,
    natureza text,
    numero text,
    serie integer,
    tipoatendimento integer,
    tipodocumento integer,
    tipoimpressao text,
    uf text,
    valoricms numeric,
    valoricmsst numeric,
    valortotal numeric
);

CREATE TABLE tbl_nfedestinatario (
    bairro text,
    cep text,
    cnpj text,
    complemento text,
    direitocredito text,
    email text,
    id_nfe integer,
    ie text,
    im text,
    isuframa text,
    logradouro text,
    municipio text,
    numero text,
    pais text,
    razaosocial text,
    telefone text,
    tipocontribuinte integer,
    tipodocumento integer,
    uf text
);

CREATE TABLE tbl_nfeduplicatas (
    data text,
    id integer,
    id_nfe integer,
    numero text,
    valor text
);

CREATE TABLE tbl_nfeevento (
    datahoraautorizado timestamp,
    id_nfe integer,
    motivo text,
    protocolo text,
    seguencia integer,
    status integer,
    xml text
);

CREATE TABLE tbl_nfefatura (
    id_nfe integer,
    numero text
);

CREATE TABLE tbl_nfeinfadic (
    id_nfe integer,
    infcontribuinte text,
    inffisco text
);

CREATE TABLE tbl_nfelacre (
    id_nfevolume integer,
    item integer,
    numero text
);

CREATE TABLE tbl_nfelist (
    bairro text,
    bairroe text,
    bairror text,
    cep text,
    cepe text,
    cepr text,
    cnae text,
    cnpj text,
    cnpje text,
    cnpjr text,
    complemento text,
    complementoe text,
    complementor text,
    crt text,
    entrega text,
    fantasia text,
    fone text,
    id_nfe integer,
    ie text,
    iest text,
    im text,
    logadouroe text,
    logadouror text,
    logradouro text,
    municipio text,
    municipioe text,
    municipior text,
    numero text,
    numeroe text,
    numeror text,
    pais text,
    razaosocial text,
    regimetributario text,
    retirada text,
    uf text,
    ufe text,
    ufr text
);

CREATE TABLE tbl_nfepagamento (
    bandeira text,
    cnpj text,
    forma text,
    id_nfe integer,
    numero text,
    outros text,
    tipo text,
    valor text
);

CREATE TABLE tbl_nfeprodutolist (
    anp text,
    aplicacao text,
    basecalculo numeric,
    bcicms numeric,
    bcicmsst numeric,
    caracteristica text,
    cest text,
    cfop text,
    codbarras text,
    coditem text,
    cofinsaliq numeric,
    cofinsaliqreais integer,
    cofinsbc numeric,
    cofinsvalor numeric,
    "desc" text,
    descanp text,
    ean text,
    eantrib text,
    fabricante text,
    frete numeric,
    grupocofins text,
    grupoicms text,
    grupoipi text,
    grupopis text,
    icmsaliq numeric,
    icmsaliqinter text,
    icmsaliqst numeric,
    icmscred numeric,
    icmscredst text,
    icmsmodbc integer,
    icmsmodbcst integer,
    icmsmvast numeric,
    icmsredbc numeric,
    icmsredbcst numeric,
    icmstaxaredbc text,
    icmsvalor numeric,
    icmsvalorst numeric,
    id_nfe integer,
    iditem text,
    imagem text,
    ipialiq numeric,
    ipibc numeric,
    ipivalor numeric,
    linha integer,
    localizacao text,
    ncm text,
    origem text,
    outrasdesp numeric,
    pisaliq numeric,
    pisaliqreais numeric,
    pisbc numeric,
    pisvalor numeric,
    precounitario numeric,
    produto text,
    quantidade numeric,
    quanttrib numeric,
    seguro numeric,
    unicomercial text,
    unicomerctrib text,
    valorcomercial numeric,
    valortotalbruto numeric,
    valortrib numeric
);

CREATE TABLE tbl_nfereboque (
    id integer,
    id_nfe integer,
    placa text,
    rntc text,
    uf text
);

CREATE TABLE tbl_nfetransporte (
    aliquota text,
    balsa text,
    bc text,
    cfop text,
    cnpj text,
    icmsretido text,
    id_nfe integer,
    ie text,
    "index" integer,
    informartransporte integer,
    isentoicms integer,
    logradouro text,
    modalidade integer,
    municipio text,
    municipiotransportador text,
    nome text,
    placa text,
    retencaoicms integer,
    rntc text,
    ufretencao text,
    uftransportador text,
    uftransporte text,
    vagao text,
    valorservico text
);

CREATE TABLE tbl_nfevincular (
    chave text,
    id_nfe integer,
    item text,
    tipo text
);

CREATE TABLE tbl_nfevolume (
    id_nfevolume serial PRIMARY KEY,
    especie text,
    id_nfe integer,
    item integer,
    marca text,
    numero text,
    peso text,
    pesobruto text,
    quantidade text
);

CREATE TABLE tbl_notafiscal (
    id_notafiscal serial PRIMARY KEY,
    chnfe text,
    cofinsst numeric,
    dataemissao date,
    datahora timestamp DEFAULT now(),
    dhsaient date,
    id_fornecedor integer,
    id_func integer,
    indpag text,
    modfrete text,
    notafiscal text,
    pisst numeric,
    qbcmono numeric,
    qbcmonoret numeric,
    qbcmonoreten numeric,
    serie text,
    valornota numeric,
    vbc numeric,
    vbc_ibs_cbs numeric,
    vbcst numeric,
    vcbs numeric,
    vcofins numeric,
    vdesc numeric,
    vfcp numeric,
    vfcpst numeric,
    vfcpstret numeric,
    vfcpufdest numeric,
    vfrete numeric,
    vibs numeric,
    vicms numeric,
    vicmsdeson numeric,
    vicmsmono numeric,
    vicmsmonoret numeric,
    vicmsmonoreten numeric,
    vicmsufdest numeric,
    vicmsufremet numeric,
    vii numeric,
    vipi numeric,
    vipidevol numeric,
    vis numeric,
    voutro numeric,
    vpis numeric,
    vprod numeric,
    vseg numeric,
    vst numeric,
    vtottrib numeric,
    xml text
);

CREATE TABLE tbl_pacote_rtc (
    ativo boolean,
    modo text,
    publicado_em timestamp,
    schema_version text,
    sha256 text,
    versao bigint,
    versao_minima_aplicacao integer,
    vigencia_inicio date
);

CREATE TABLE tbl_padraotributo (
    cofins numeric,
    cofinsgrupo integer,
    icms numeric,
    pis numeric,
    pisgrupo integer
);

CREATE TABLE tbl_prod_entrada_estoque (
    cbenef text,
    cclasstrib_ibs_cbs text,
    cclasstrib_is text,
    ccred_presumido text,
    cenq text,
    cest text,
    cfop_entrada text,
    cfop_nota text,
    clenq text,
    cnpj_fabricante text,
    cnpjprod text,
    cod_anvisa_xml text,
    cselo text,
    csosn text,
    cst_ibs_cbs text,
    cst_is text,
    cstcofins text,
    csticms text,
    cstipi text,
    cstpis text,
    extipi text,
    ibs_cbs_xml text,
    id_notafiscal integer,
    id_produto integer,
    imposto_seletivo_xml text,
    ind_escala text,
    modbc text,
    modbcst text,
    motivo_isencao_anvisa text,
    ncm text,
    nitem text,
    nve text,
    origem text,
    pcbs numeric,
    pcofins numeric,
    pfcpstret numeric,
    pibs_mun numeric,
    pibs_uf numeric,
    picms numeric,
    picmsefet numeric,
    picmsst numeric,
    pipi numeric,
    pis_especifico text,
    pis_seletivo text,
    pmvast numeric,
    ppis numeric,
    predbc numeric,
    predbcefet numeric,
    predbcst numeric,
    pst numeric,
    qselo numeric,
    quantidade numeric,
    valortotal numeric,
    valorunit numeric,
    vbc_ibs_cbs numeric,
    vbc_is numeric,
    vbccofins numeric,
    vbcefet numeric,
    vbcfcpstret numeric,
    vbcicms numeric,
    vbcicmsst numeric,
    vbcipi numeric,
    vbcpis numeric,
    vbcsrettret numeric,
    vcbs numeric,
    vcbs_mono numeric,
    vcofins numeric,
    vdesc numeric,
    vfcpstret numeric,
    vfcstdest numeric,
    vibs numeric,
    vibs_mono numeric,
    vibs_mun numeric,
    vibs_uf numeric,
    vicms numeric,
    vicmsefet numeric,
    vicmsst numeric,
    vicmsstdest numeric,
    vicmsstret numeric,
    vicmssubstituto numeric,
    vipi numeric,
    vis numeric,
    vpis numeric,
    vpmc numeric,
    vprod numeric
);

CREATE TABLE tbl_regra_tributaria_rtc (
    id_regra serial PRIMARY KEY,
    aliquota_ad_rem_cbs numeric,
    aliquota_ad_rem_ibs numeric,
    aliquota_cbs numeric,
    aliquota_ibs_municipio numeric,
    aliquota_ibs_uf numeric,
    aliquota_is numeric,
    ativo boolean,
    atualizado_em timestamp DEFAULT now(),
    cclasstrib_ibs_cbs text,
    cclasstrib_is text,
    cest text,
    cfop text,
    codigo_anp text,
    codigo_regra text,
    crt text,
    cst_ibs_cbs text,
    cst_is text,
    descricao text,
    exige_grupo_desoneracao boolean,
    grupo_monofasico text,
    id_produto integer,
    modelo_documento text,
    modo_base text,
    ncm text,
    origem text,
    percentual_diferimento_cbs numeric,
    percentual_diferimento_ibs numeric,
    percentual_reducao_cbs numeric,
    percentual_reducao_ibs_municipio numeric,
    percentual_reducao_ibs_uf numeric,
    permite_credito_adquirente_cbs boolean,
    permite_credito_adquirente_ibs boolean,
    permite_credito_presumido_adquirente boolean,
    permite_credito_presumido_fornecedor boolean,
    prioridade integer,
    tipo_aliquota text,
    tipo_tributacao text,
    tratamento_tributario text,
    uf text,
    versao_pacote bigint,
    vigencia_fim date,
    vigencia_inicio date
);

CREATE TABLE tbl_rtc_sincronizacao (
    erro text,
    etag text,
    id integer,
    status text,
    ultima_tentativa timestamp,
    ultimo_sucesso timestamp,
    versao_aplicada bigint,
    PRIMARY KEY (id)
);

package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

/**
 * Holder of fiscal device state; most numeric values are kept as strings, so parse them before
 * doing arithmetic.
 */
public class aQsiDevState
{
    public String organisationVatin; // ИНН
    public String placeKKT; // Место установки ККТ
    public int agentType; // Признак агента
    public String organisationName; // Продавец
    public String ofdAddress; // Адрес ОФД
    public String factoryNumber; // Заводской номер ККТ
    public String ofdName; // Оператор фискальных данных
    public String addressKKT; // Адрес расчетов
    public String ofdVatin; // ИНН оператора фискальных данных
    public String lastFsDocumentNumber; // Номер фискального документа
    public String cashierName; // Кассир, выбивший фискальный документ
    public String dateTime; // Дата и время
    public String kktMode; // Фискальный режим
    public long fiscalDocNumber; // Значение фискального документа
    public String kktSubMode; // Под режим ККТ
    public String fp; // Фискальный признак
    public String fnFirmwareNumber; // Версия ФН
    public String statusKKT; // Статус ККТ
    public String unsendDocsQuantity; // Неотправленных документов
    public String firstUnsentDocDate; // Дата первого неотправленного документа
    public String fdDate; // Актуальная дата в ФН
    public String lastClosedDayNumber; // Номер закрытой смены
    public String dayStatus; // Статус смены
    public String rnKKT; // Регистрационный номер ККТ
    public String fnNumber; // Номер ФН
    /**
     * Boxed, so it can be null and must be checked before unboxing.
     */
    public Long millisToShiftExpiration;                         //Остаток времени открытой смены
}

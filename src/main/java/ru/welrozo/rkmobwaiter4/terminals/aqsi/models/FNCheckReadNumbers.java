/*
 * Keeps a start and a current check number in one process-wide instance that is loaded from a file
 * when the class initialises and written back after every update. All access goes through static
 * methods that lock the shared instance. setCurrentNumber stores the new number, makes it the
 * start on first use, and keeps the distance from start to current at most 100.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import ru.welrozo.rkmobwaiter4.utilities.ItemStorage;

// номера чеков ФН: стартовый и текущий
// сохраняются в файл, после перезагрузки эти данные поднимаются
public class FNCheckReadNumbers
{
    private static volatile FNCheckReadNumbers _Instance = new FNCheckReadNumbers();
    private FNCheckNumbers _Numbers;
    private FNCheckNumbersStorage _SettingsStorage = new FNCheckNumbersStorage();

    private FNCheckReadNumbers()
    {
        _Numbers = _SettingsStorage.load();
        // If load() yields null, both numbers start at zero.
        if (_Numbers == null)
            _Numbers = new FNCheckNumbers();
    }

    private static FNCheckReadNumbers getInstance()
    {
        return _Instance;
    }

    public static int getStartNumber()
    {
        synchronized (_Instance)
        {
            return _Instance != null && _Instance._Numbers != null ? _Instance._Numbers.start : 0;
        }
    }

    public static int getCurrentNumber()
    {
        synchronized (_Instance)
        {
            return _Instance != null && _Instance._Numbers != null ? _Instance._Numbers.current : 0;
        }
    }

    public static void setCurrentNumber(int number)
    {
        synchronized (_Instance)
        {
            if (_Instance != null)
            {
                _Instance._Numbers.current = number;
                // A start of zero means none is recorded yet, so the first number set also becomes
                // the start.
                if (_Instance._Numbers.start == 0)
                    _Instance._Numbers.start = number;
                // Example: start 5 and current 120 give a distance of 115, so start moves to 120 -
                // 100 = 20.
                if (_Instance._Numbers.current - _Instance._Numbers.start > 100)
                    _Instance._Numbers.start = _Instance._Numbers.current - 100;
                _Instance._SettingsStorage.save(_Instance._Numbers);
            }
        }
    }

    private class FNCheckNumbersStorage extends ItemStorage<FNCheckNumbers>
    {
        /**
         * checkFormatVer accepts the stored data only when FormatVer equals this value.
         */
        private final int _ver = 1;

        FNCheckNumbersStorage()
        {
            _FileName = "aqsifnnumbers.dat";
            FormatVer = _ver;
        }

        @Override
        public boolean checkFormatVer()
        {
            return FormatVer == _ver;
        }
    }
}

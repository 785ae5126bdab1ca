package se.cytatia.bim.http.model.parser;

/** Parses the lw81 answer, which holds only the status: "0" when the alarm was logged. */
public class LogAlarmParser extends BimParser
{
    public LogAlarmParser()
    {
        super();
    }
}

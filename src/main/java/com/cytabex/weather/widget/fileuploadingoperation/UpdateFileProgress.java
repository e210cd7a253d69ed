package com.cytabex.weather.widget.fileuploadingoperation;

/**
 * Interface for getting Total data update
 */
public interface UpdateFileProgress {

    /**
     * Called once per read step with the bytes read this turn, the amount asked for this turn and
     * the running total read so far.
     */
    void UpdateProcess(int byteinthisturn, int contenttoreadthisturn, int readsofar);
}

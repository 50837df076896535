package unnamed;

import android.app.Application;
import android.os.Environment;

import androidx.lifecycle.AndroidViewModel;

import java.io.File;
import java.util.Collections;

public final class ExtractViewModel extends AndroidViewModel {
    public final PayloadExtractor fileRepository = new PayloadExtractor();
    public final kotlinx.coroutines.flow.a1 uiState;
    public final kotlinx.coroutines.flow.i0 uiStateFlow;

    public ExtractViewModel(Application application) {
        super(application);
        // The initial state has empty text and lists. The output directory is left empty here and
        // is filled in below from the built path.
        kotlinx.coroutines.flow.a1 state = kotlinx.coroutines.flow.m0.b(new CloudExtractUiState("", "boot", "", false, false, kotlin.collections.w.e, Collections.singleton("boot"), 0, "", kotlin.collections.w.e, null, false, kotlin.collections.w.e));
        this.uiState = state;
        this.uiStateFlow = new kotlinx.coroutines.flow.i0(state);
        // The output is a fixed folder under the public Downloads directory. Only its absolute
        // path is stored in the state.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OugaROM_Extract");
        // Mask 8187 keeps every field except the output directory
        state.i(CloudExtractUiState.copy$default((CloudExtractUiState) state.getValue(), null, null, file.getAbsolutePath(), false, false, null, null, 0, null, null, null, false, null, 8187));
    }
}

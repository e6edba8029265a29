package api;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDefaultSocioeconomic;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseTcf;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The Serendipity server's API, relative to the client's API URL. Calls after registration carry
 * the framework's token in the Authorization header.
 */
public interface SerendipityApi {

    @POST("core/register")
    Call<FrameworkData> register(@Body ClientConfiguration clientConfiguration);

    @GET("core/default_acorn")
    Call<ResponseDefaultSocioeconomic> getDefaultAcorn();

    @GET("core/tcf")
    Call<ResponseTcf> getTcfDefaults(@Header("Authorization") String authenticationToken);

    @POST("{service}/{endpoint}")
    Call<Object> post2ServiceLayer(@Header("Authorization") String authenticationToken, @Body RequestServiceLayer body,
                                   @Path("service") String service, @Path("endpoint") String endpoint);
}

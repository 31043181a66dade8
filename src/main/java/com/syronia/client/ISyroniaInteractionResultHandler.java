/*
 * Lets interaction results be handled by type: each overload takes one result class, so a result's
 * accept can pass itself to the matching method and the handler needs no casts. Which overload
 * runs is fixed at compile time by the static type of the argument. Adding a result type means
 * adding an overload here, and every implementing class must then provide it.
 */
package com.syronia.client;

import com.syronia.client.interactions.db.ReadUserProfileResult;
import com.syronia.client.interactions.db.RefreshDbResult;
import com.syronia.client.interactions.net.AuthorizationResult;
import com.syronia.client.interactions.net.BookingResult;
import com.syronia.client.interactions.net.ChangePasswordResult;
import com.syronia.client.interactions.net.ChangeVersionResult;
import com.syronia.client.interactions.net.DeleteCarResult;
import com.syronia.client.interactions.net.DeleteExpenseResult;
import com.syronia.client.interactions.net.GetAccessoriesResult;
import com.syronia.client.interactions.net.GetAccessoriesTypesResult;
import com.syronia.client.interactions.net.GetAddressListResult;
import com.syronia.client.interactions.net.GetBookingsResult;
import com.syronia.client.interactions.net.GetCarsResult;
import com.syronia.client.interactions.net.GetCitiesResult;
import com.syronia.client.interactions.net.GetExpenseStatisticsResult;
import com.syronia.client.interactions.net.GetExpensesResult;
import com.syronia.client.interactions.net.GetMakesResult;
import com.syronia.client.interactions.net.GetModelsResult;
import com.syronia.client.interactions.net.GetServicesResult;
import com.syronia.client.interactions.net.GetUserProfileResult;
import com.syronia.client.interactions.net.GetVersionsResult;
import com.syronia.client.interactions.net.GetYearResult;
import com.syronia.client.interactions.net.ModifyBookingResult;
import com.syronia.client.interactions.net.OrderAccessoryResult;
import com.syronia.client.interactions.net.PhoneVerifyResult;
import com.syronia.client.interactions.net.PostCityResult;
import com.syronia.client.interactions.net.PostExpenseResult;
import com.syronia.client.interactions.net.PostKaskoCalculationResult;
import com.syronia.client.interactions.net.PostModifyExpenseResult;
import com.syronia.client.interactions.net.PostNewCarResult;
import com.syronia.client.interactions.net.PostOsagoCalculationResult;
import com.syronia.client.interactions.net.PostServiceCenterResult;
import com.syronia.client.interactions.net.PostServiceReviewResult;
import com.syronia.client.interactions.net.SearchAccessoriesResult;
import com.syronia.client.interactions.net.SessionHasExpiredResult;
import com.syronia.client.interactions.net.SignupResult;
import com.syronia.client.interactions.net.UpdateMileageResult;
import com.syronia.client.interactions.net.calendar.GetCalendarsResult;
import com.syronia.client.interactions.net.calendar.InsertCalendarEventResult;

/**
 * Implementations must define every overload, even for results they ignore, because none has a
 * default body.
 */
public interface ISyroniaInteractionResultHandler {
  /**
   * Results come from the db package, the net package and net.calendar; this first overload takes
   * a database result.
   */
  void handle(ReadUserProfileResult r);
  void handle(AuthorizationResult r);
  void handle(GetUserProfileResult r);

  void handle(GetYearResult r);

  void handle(GetMakesResult r);

  void handle(GetModelsResult r);

  void handle(GetVersionsResult r);

  void handle(GetCarsResult r);

  void handle(BookingResult r);

  /**
   * The database refresh result; the neighbouring overloads take network results.
   */
  void handle(RefreshDbResult r);

  void handle(PostNewCarResult r);

  void handle(PostServiceCenterResult r);

  void handle(PostServiceReviewResult r);

  void handle(UpdateMileageResult r);

  /**
   * Session expiry arrives as its own result type, which LoadGuidesTask also returns when a
   * loading step throws the expired-session exception.
   */
  void handle(SessionHasExpiredResult r);

  void handle(GetServicesResult r);

  void handle(ChangePasswordResult r);

  void handle(GetAddressListResult r);

  void handle(PostCityResult r);

  void handle(GetCitiesResult r);

  void handle(ChangeVersionResult r);

  void handle(SignupResult r);

  void handle(PhoneVerifyResult r);

  void handle(DeleteCarResult r);

  void handle(GetBookingsResult r);
  void handle(ModifyBookingResult r);
  void handle(PostKaskoCalculationResult r);
  void handle(PostOsagoCalculationResult r);
  void handle(GetExpensesResult r);
  void handle(PostExpenseResult r);
  void handle(PostModifyExpenseResult r);
  void handle(GetExpenseStatisticsResult r);
  void handle(DeleteExpenseResult r);
  void handle(GetAccessoriesTypesResult r);
  void handle(GetAccessoriesResult r);
  void handle(SearchAccessoriesResult r);
  void handle(OrderAccessoryResult r);
  /**
   * The last two overloads take results from the net.calendar package.
   */
  void handle(GetCalendarsResult r);
  void handle(InsertCalendarEventResult r);
}
